package dev.mcmod.aerocore.neoforge.client;

import dev.mcmod.aerocore.api.aero.Downwash;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/// Surface spray where the rotor's wash hits ground. [Downwash] gives the
/// radial velocity at any distance from the disc centre; a probe along the
/// downward axis finds where the wash meets the surface, and a skirt of
/// spray particles is emitted on the surface under the rotor.
public final class RotorWash {

    /// Most particles emitted per call.
    private static final int MOST = 12;

    private RotorWash() {
    }

    /// Spray the surface below one rotor disc. `down` is the unit downward
    /// axis, `radiusM` the disc radius.
    public static void tick(ClientLevel world, Vec3 hub, Vec3 down, double radiusM, double inducedMps,
                            RandomSource random) {
        if (radiusM <= 0.0 || inducedMps <= 0.5) {
            return;
        }
        var reach = 9.0 * radiusM;
        var hit = world.clip(new ClipContext(
            hub,
            hub.add(down.scale(reach)),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.ANY,
            CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        var height = hit.getLocation().distanceTo(hub);
        // Too weak at the disc edge to lift anything.
        var strongest = Downwash.outwash(inducedMps, radiusM, height, radiusM);
        if (strongest < 1.5) {
            return;
        }
        var n = Math.min(MOST, (int) Math.round(strongest * 0.8));
        var pos = hit.getBlockPos();
        var state = world.getBlockState(pos);
        var water = !world.getFluidState(pos).isEmpty();
        var ground = hit.getLocation();
        for (var i = 0; i < n; i++) {
            var a = random.nextDouble() * 2.0 * Math.PI;
            var r = radiusM * (0.8 + 1.2 * random.nextDouble());
            var u = Downwash.outwash(inducedMps, radiusM, height, r);
            var cx = Math.cos(a);
            var cz = Math.sin(a);
            var x = ground.x + cx * r;
            var z = ground.z + cz * r;
            if (water) {
                SprayRenderer.emit(x, ground.y + 0.05, z,
                    cx * u * 0.6, u * (0.15 + 0.2 * random.nextDouble()), cz * u * 0.6, ground.y);
            } else if (!state.isAir()) {
                world.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    x, ground.y + 0.1, z, cx * u * 0.4, 0.1 + 0.2 * random.nextDouble(), cz * u * 0.4);
            }
        }
    }
}

package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.PackedMesh;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.part.BoxPart;
import dev.mcmod.aerocore.api.vehicle.part.ControlSurfacePart;
import dev.mcmod.aerocore.api.vehicle.part.HullPart;
import dev.mcmod.aerocore.api.vehicle.part.MassPart;
import dev.mcmod.aerocore.api.vehicle.part.MotorPart;
import dev.mcmod.aerocore.api.vehicle.part.PlaningHullPart;
import dev.mcmod.aerocore.api.vehicle.part.PropellerPart;
import dev.mcmod.aerocore.api.vehicle.part.SpherePart;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Quaternionf;

/**
 * Client only and on the mod bus, so the renderer registration below runs only on the client.
 */
@EventBusSubscriber(modid = "aerocore", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class PartVehicleRenderer extends EntityRenderer<PartVehicle> {
    private static final net.minecraft.resources.ResourceLocation TEXTURE = PartMesh.TEXTURE;
    /**
     * Colours are ARGB with full alpha.
     */
    private static final int FLOAT = 0xFFC9502E;
    private static final int BOX = 0xFFB5895A;
    private static final int METAL = 0xFF8A8F96;
    private static final int BLADE = 0xFFC8913A;
    private static final int MOTOR = 0xFF3D4A5C;
    private static final int BALLAST = 0xFF2F2F2F;
    private static final int SEAT = 0xFF5A7A3A;

    static {
        PartRenderer.registerDefault(HullPart.class, new PartRenderer() {
            public void mesh(Part part, PartMesh out) {
                out.loft(((HullPart) part).hull(), Double.NaN);
            }
        });
        PartRenderer.registerDefault(PlaningHullPart.class, new PartRenderer() {
            public void mesh(Part part, PartMesh out) {
                PlaningHullPart p = (PlaningHullPart) part;
                // the rise of the bottom from keel to chine, from half the chine beam and the deadrise
                out.loft(p.planing().hull(), p.chineBeamM() / 2.0 * Math.tan(Math.toRadians(p.deadriseDeg())));
            }
        });
        PartRenderer.registerDefault(SpherePart.class, new PartRenderer() {
            public void mesh(Part part, PartMesh out) {
                out.sphere(((SpherePart) part).radiusM(), FLOAT);
            }
        });
        PartRenderer.registerDefault(BoxPart.class, new PartRenderer() {
            public void mesh(Part part, PartMesh out) {
                Vec3d s = ((BoxPart) part).sizeM();
                out.box(s.scale(-0.5), s.scale(0.5), BOX);
            }
        });
        // a cube as big as the mass would be at 4000 kg per cubic metre
        PartRenderer.registerDefault(MotorPart.class, new PartRenderer() {
            public void mesh(Part part, PartMesh out) {
                // 500 kg gives 0.125 m³, a 0.5 m side and a half size of 0.25 m.
                cube(out, Math.cbrt(part.mass().massKg() / 4_000.0) / 2.0, MOTOR);
            }
        });
        PartRenderer.registerDefault(MassPart.class, new PartRenderer() {
            public void mesh(Part part, PartMesh out) {
                if (!part.seats().isEmpty()) {
                    // a thin seat slab
                    out.box(new Vec3d(-0.2, 0.0, -0.2), new Vec3d(0.2, 0.08, 0.2), SEAT);
                } else {
                    // a cube as big as the mass would be in lead (11,340 kg per cubic metre)
                    cube(out, Math.cbrt(part.mass().massKg() / 11_340.0) / 2.0, BALLAST);
                }
            }
        });
        // a propeller renders spinning and pitched, one tab per blade
        PartRenderer.registerDefault(PropellerPart.class, new PartRenderer() {
            public void mesh(Part part, PartMesh out) {
                PropellerPart p = (PropellerPart) part;
                // A 2 m propeller with hub ratio 0.2 and chord ratio 0.1 has a 0.2 m hub half size
                // and a 0.2 m chord.
                double d = p.diameterM(), r = d / 2.0, hub = p.hubRatio() * r, chord = p.chordRatio() * d;
                // hub and blades go to piece 1, which animate spins
                out.piece(1).box(new Vec3d(-0.15 * d, -hub, -hub), new Vec3d(0.15 * d, hub, hub), METAL);
                // one blade flat in X, then copied around X and pitched about Y
                PartMesh blade = new PartMesh().piece(1).box(
                        new Vec3d(-0.01, hub, -chord / 2.0), new Vec3d(0.01, r, chord / 2.0), BLADE);
                // blade angle at 70% radius for a pitch given per diameter: atan(P/D / 0.7 pi)
                double pitch = Math.atan(p.pitchRatio() / 2.199114857512855);
                for (int b = 0; b < p.blades(); b++) {
                    // Blade b sits at 2 pi b / n around X; three blades sit at 0, 120 and 240
                    // degrees.
                    Orientation turn = Orientation.rotationVector(Vec3d.X.scale(2.0 * Math.PI * b / p.blades()))
                            .multiply(Orientation.rotationVector(Vec3d.Y.scale(pitch)));
                    out.add(blade, turn, Vec3d.ZERO);
                }
                // Back to piece 0, so nothing added to out afterwards lands in the spinning piece.
                out.piece(0);
            }

            // spins the hub and blades by the rotor angle around the thrust axis (+X)
            public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                                float partialTick, PoseStack stack, PartLayers layers, int light, Drawn drawn) {
                // drawn is null when the part has no bake, so there is nothing to spin.
                if (drawn == null) {
                    return;
                }
                // The push and pop keep the spin from reaching anything drawn after this part.
                stack.pushPose();
                stack.mulPose(Axis.XP.rotation((float) entity.rotorAngle(firstRotor, partialTick)));
                layers.draw(drawn.piece(1), stack, light);
                stack.popPose();
            }
        });
        // a moving surface is a thin blade hinged at its quarter chord and swung about the span axis
        PartRenderer.registerDefault(ControlSurfacePart.class, new PartRenderer() {
            public void mesh(Part part, PartMesh out) {
                ControlSurfacePart s = (ControlSurfacePart) part;
                // Half the thickness: a 0.5 m chord at ratio 0.12 gives t = 0.03, a 6 cm blade.
                // The box runs from -0.75 to +0.25 chord along X, so the hinge at the origin lies
                // a quarter chord from the +X edge; the trailing piece(0) returns the builder to
                // the static piece.
                double t = s.thicknessRatio() * s.chordM() / 2.0;
                out.piece(1).box(
                        new Vec3d(-0.75 * s.chordM(), -s.spanM() / 2.0, -t),
                        new Vec3d(0.25 * s.chordM(), s.spanM() / 2.0, t), METAL).piece(0);
            }

            // swings the blade by the surface's deflection input (-1..1, scaled by its stop) about Y
            public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                                float partialTick, PoseStack stack, PartLayers layers, int light, Drawn drawn) {
                // drawn is null when the part has no bake, so there is nothing to swing.
                if (drawn == null) {
                    return;
                }
                ControlSurfacePart s = (ControlSurfacePart) part;
                // Input outside -1..1 is clamped; 0.5 with a 20 degree stop gives 10 degrees,
                // about 0.175 rad.
                double angle = Math.clamp(entity.input(partId, "deflection"), -1.0, 1.0)
                        * Math.toRadians(s.maxDeflectionDeg());
                stack.pushPose();
                stack.mulPose(Axis.YP.rotation((float) angle));
                layers.draw(drawn.piece(1), stack, light);
                stack.popPose();
            }
        });
    }

    private static void cube(PartMesh out, double half, int color) {
        out.box(new Vec3d(-half, -half, -half), new Vec3d(half, half, half), color);
    }

    public PartVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.0f;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(VehicleRegistry.PART_VEHICLE.get(), PartVehicleRenderer::new);
    }

    @Override
    public void render(PartVehicle entity, float yaw, float partialTick, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        Vehicle vehicle = entity.vehicle();
        if (vehicle != null) {
            stack.pushPose();
            // a visual-only offset; everything drawn below moves together by this one vector
            Vec3d shift = entity.drawnShift(partialTick);
            if (shift.lengthSquared() > 0) {
                stack.translate(shift.x(), shift.y(), shift.z());
            }
            // the orientation the body is drawn at for this frame
            Orientation q = entity.visualOrientation(partialTick);
            // Quaternionf takes x, y, z, w in that order; the double orientation is narrowed to
            // float.
            stack.mulPose(new Quaternionf((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w()));
            // parts are mounted relative to the vehicle origin; the body turns about its centre of mass
            Vec3d centreOfMass = vehicle.properties().centerOfMassLocal();
            // Order matters: shift, then turn, then move the centre of mass to the origin, so the
            // body turns about its centre of mass, which sits at the entity position; swapping the
            // last two would turn it about the vehicle origin.
            stack.translate(-centreOfMass.x(), -centreOfMass.y(), -centreOfMass.z());

            int rotor = 0;
            // parts are queued into layers and flushed once all of them are drawn
            PartLayers layers = new PartLayers().gpu(true).late(true);
            Vec3 at = entity.getPosition(partialTick).add(shift.x(), shift.y(), shift.z());
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            boolean beautify = Beautify.on();
            // With Beautify on, the contact shadow below replaces the vanilla round shadow.
            shadowRadius = beautify ? 0.0f : 1.0f;
            // bounds of every drawn part, for the contact shadow footprint
            List<double[]> near = new ArrayList<>();
            for (Vehicle.Installed installed : vehicle.installed()) {
                Part part = installed.part();
                PartRenderer renderer = PartRenderer.of(part);
                if (renderer != null) {
                    stack.pushPose();
                    mount(stack, installed);

                    // the part's mesh, built and baked through the shared bakery
                    MeshBakery.Baked baked = MeshBakery.get(part,
                            () -> { PartMesh m = new PartMesh(); renderer.mesh(part, m); return m; },
                            renderer.bake(part));
                    int partLight = light;
                    PartRenderer.Drawn drawnNow = null;
                    // A bake of zero radius is not drawn or shadowed and gets no light sample or
                    // detail level.
                    if (baked != null && baked.radius() > 0.0) {
                        // The part's baked centre in the same centre-of-mass frame the pose stack
                        // uses, so light and detail are taken where the part is drawn.
                        Vec3d localPos = installed.mount().position()
                                .add(installed.rotation().rotate(baked.centre())).subtract(centreOfMass);
                        if (beautify) {
                            // Bounds are collected only when a contact shadow will be drawn.
                            near.add(box(installed, baked, centreOfMass));
                        }
                        Vec3d offset = q.rotate(localPos);
                        double wx = at.x + offset.x(), wy = at.y + offset.y(), wz = at.z + offset.z();
                        // light sampled where the part actually is in the world
                        partLight = lightAt(entity, wx, wy, wz, light);
                        double dx = wx - camera.x, dy = wy - camera.y, dz = wz - camera.z;
                        // Floored at 1 mm so a camera at the part's centre cannot divide by zero;
                        // the size is then the radius times 1000 and picks level 0.
                        double distance = Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
                        // level of detail by apparent size on screen
                        int levelNow = level(entity, installed.id(), baked.radius() / distance,
                                baked.levels().length - 1);
                        PackedMesh drawn = baked.level(levelNow);
                        // lamp brightnesses, filled in by the part's renderer
                        float[] lampLevels = new float[baked.lamps().size()];
                        // The renderer is asked for lamp brightnesses only when the bake has
                        // lamps.
                        if (lampLevels.length > 0) {
                            renderer.lamps(part, entity, installed.id(), partialTick, baked.lamps(), lampLevels);
                        }
                        drawnNow = new PartRenderer.Drawn(baked, levelNow, lampLevels);
                        layers.draw(drawn, stack, partLight);
                        layers.lamps(drawnNow, 0, stack);
                        // emissive overlay, skipped when its alpha is zero
                        int glow = renderer.glow(part, entity, installed.id(), partialTick);
                        // The unsigned shift reads the alpha byte of the ARGB colour; a signed
                        // shift would make alpha 0x80 and above negative and skip the glow.
                        if (glow >>> 24 > 0) {
                            layers.glow(drawn, stack, glow, true);
                        }
                    } else if (baked != null) {
                        // nothing drawn here, but the animation still gets the bake
                        drawnNow = new PartRenderer.Drawn(baked, 0);
                    }
                    // moving pieces, drawn by the part's renderer itself
                    renderer.animate(part, entity, installed.id(), rotor, partialTick, stack, layers,
                            partLight, drawnNow);
                    stack.popPose();
                }
                // Counted for every installed part, drawn or not, so firstRotor stays the index of
                // this part's first rotor among all of the vehicle's rotors.
                rotor += part.rotors().size();
            }
            stack.popPose();
            layers.flush(buffers);

            ContactShadows.Footprint f = beautify ? footprint(near) : null;
            if (f != null) {
                // heading from the direction of the body's +X axis
                Vec3d x = q.rotate(new Vec3d(1, 0, 0));
                // When the body's +X points nearly straight up or down its heading is undefined,
                // so no contact shadow is drawn; 1e-6 is a horizontal length of 0.001.
                if (x.x() * x.x() + x.z() * x.z() > 1e-6) {
                    ContactShadows.draw(entity, f, at, Math.atan2(x.z(), x.x()),
                            entity.getPosition(partialTick), stack, buffers);
                }
            }
        }
        // Runs with or without a vehicle, for the vanilla extras such as the name tag.
        super.render(entity, yaw, partialTick, stack, buffers, light);
    }

    /**
     * Keyed weakly by mesh, so cached bounds go with the mesh.
     */
    private static final java.util.Map<PackedMesh, float[]> BOUNDS = new WeakHashMap<>();

    // a part's bounds relative to the centre of mass, through its mount;
    // the local bounds are cached per mesh
    private static double[] box(Vehicle.Installed installed, MeshBakery.Baked baked, Vec3d com) {
        PackedMesh far = baked.level(baked.levels().length - 1);
        // Bounds come from the coarsest level and are laid out min x, y, z, then max x, y, z.
        float[] b = BOUNDS.computeIfAbsent(far, PackedMesh::bounds);
        double[] out = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // all eight corners of the local bounds
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the min or the max of x, y and z.
            Vec3d c = new Vec3d(b[(i & 1) == 0 ? 0 : 3], b[(i & 2) == 0 ? 1 : 4],
                    b[(i & 4) == 0 ? 2 : 5]);
            // The min and max of the turned corners enclose the turned box, so the result can be
            // larger than the part.
            Vec3d v = installed.mount().position().add(installed.rotation().rotate(c)).subtract(com);
            out[0] = Math.min(out[0], v.x());
            out[1] = Math.min(out[1], v.y());
            out[2] = Math.min(out[2], v.z());
            out[3] = Math.max(out[3], v.x());
            out[4] = Math.max(out[4], v.y());
            out[5] = Math.max(out[5], v.z());
        }
        return out;
    }

    // the height above the lowest part within which a part still counts towards the contact shadow
    private static final double HYSTERESIS = 1.2;

    // apparent-size thresholds for detail levels 0 and 1
    private static final double LEVEL_0 = 0.06, LEVEL_1 = 0.02;

    /**
     * An empty list returns null. Only parts whose bottom lies within HYSTERESIS of the lowest
     * bottom count: with a lowest bottom of -1.0, a part starting above 0.2 is left out. A
     * footprint of zero width or depth also returns null. Bounds are in the body frame, before its
     * orientation.
     */
    private static ContactShadows.Footprint footprint(List<double[]> parts) {
        double bottom = Double.POSITIVE_INFINITY;
        for (double[] p : parts) {
            bottom = Math.min(bottom, p[1]);
        }
        if (!Double.isFinite(bottom)) {
            return null;
        }
        double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
        double z0 = Double.POSITIVE_INFINITY, z1 = Double.NEGATIVE_INFINITY;
        // an absolute height, whatever the vehicle is sized in
        for (double[] p : parts) {
            if (p[1] > bottom + HYSTERESIS) {
                continue;
            }
            x0 = Math.min(x0, p[0]);
            x1 = Math.max(x1, p[3]);
            z0 = Math.min(z0, p[2]);
            z1 = Math.max(z1, p[5]);
        }
        return x1 > x0 && z1 > z0 ? new ContactShadows.Footprint(x0, x1, z0, z1, bottom) : null;
    }

    // packed light at a world position; inside a solid block the entity's own light is used instead
    private static int lightAt(PartVehicle entity, double x, double y, double z, int fallback) {
        BlockPos pos = BlockPos.containing(x, y, z);
        Level level = entity.level();
        // A position inside an opaque block would read as dark, so the entity's own light is used.
        if (level.getBlockState(pos).isSolidRender(level, pos)) {
            return fallback;
        }
        return LevelRenderer.getLightColor(level, pos);
    }

    // the detail level for this draw by size on screen, remembered per part; a level only changes
    // once the size is past a threshold by a factor of 1.2, so a part near one does not flicker.
    // Higher is coarser, capped at the last baked level
    private static int level(PartVehicle entity, String partId, double size, int last) {
        java.util.Map<String, Integer> levels =
                LEVEL.computeIfAbsent(entity, e -> new HashMap<>());
        // -1 marks a part not seen before, which takes the plain thresholds with no margin.
        int was = levels.getOrDefault(partId, -1), now;
        if (was < 0) {
            now = size > LEVEL_0 ? 0 : size > LEVEL_1 ? 1 : 2;
        } else {
            now = was;
            // Each bound is a threshold moved by a factor of 1.2: 0.05 = 0.06 / 1.2, 0.072 = 0.06
            // × 1.2, 0.01667 = 0.02 / 1.2, 0.024 = 0.02 × 1.2. A part at 0.055 stays at level 0 if
            // it was there, but starts at level 1. From level 0 or 2 a change may skip straight
            // over level 1.
            if (was == 0 && size < 0.05) {
                now = size > LEVEL_1 ? 1 : 2;
            } else if (was == 1 && size > 0.072) {
                now = 0;
            } else if (was == 1 && size < 0.016666666666666666) {
                now = 2;
            } else if (was >= 2 && size > 0.024) {
                now = size > LEVEL_0 ? 0 : 1;
            }
        }
        // The uncapped level is stored; the cap to the baked levels applies only to what is
        // returned.
        levels.put(partId, now);
        return Math.min(now, last);
    }

    /**
     * Keyed weakly by entity, so an entity's remembered levels go once the entity is no longer
     * referenced elsewhere.
     */
    private static final Map<PartVehicle, Map<String, Integer>> LEVEL
            = new WeakHashMap<>();

    /**
     * Translate before rotate, so the part turns about its mount point.
     */
    private static void mount(PoseStack stack, Vehicle.Installed installed) {
        Vec3d p = installed.mount().position();
        Orientation r = installed.rotation();
        stack.translate(p.x(), p.y(), p.z());
        stack.mulPose(new Quaternionf((float) r.x(), (float) r.y(), (float) r.z(), (float) r.w()));
    }

    @Override
    public ResourceLocation getTextureLocation(PartVehicle entity) {
        return TEXTURE;
    }
}

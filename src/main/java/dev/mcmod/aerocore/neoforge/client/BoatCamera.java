package dev.mcmod.aerocore.neoforge.client;

import dev.mcmod.aerocore.neoforge.probe.RowingBoats;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * First-person boat camera tilt: adds the roll computed by {@link RowingBoats#cameraRoll} to the
 * camera roll while the viewer rides a boat.
 */
@EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
public final class BoatCamera {

    private BoatCamera() {}

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        // Third person keeps the level horizon — the tilt is a POV-only effect.
        if (!Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
        Entity viewer = event.getCamera().getEntity();
        // Only a boat vehicle tilts the view; riding anything else, or nothing, leaves the roll
        // untouched.
        if (!(viewer != null && viewer.getVehicle() instanceof Boat boat)) return;
        // The tilt is added rather than set, so roll from other handlers is kept. The partial tick
        // lets the roll interpolate between game ticks.
        event.setRoll(event.getRoll()
                + RowingBoats.cameraRoll(boat, event.getYaw(), (float) event.getPartialTick()));
    }
}

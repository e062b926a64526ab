package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WorldBox;

import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * What the simulation reads off a hull that floats as a rigid body, independent of its entity class.
 */
public interface SolidBody {

    Entity entity();

    /** World position of the hull's pose. */
    Vec3d poseCenter();

    /**
     * Rotates local vectors into world space, as used by toWorld.
     */
    Orientation poseOrientation();

    /** Mass centre, local frame. */
    Vec3d centerOfMassLocal();

    /** Solid boxes, local frame. */
    List<WorldBox> solidBoxesLocal();

    /**
     * Velocity of the hull material at a world-space point.
     */
    Vec3d velocityAt(Vec3d world);

    /** Applies a load at a contact point. */
    void addEntityLoad(Vec3d contact, Vec3d force);

    /**
     * Inverse of toWorld. poseCenter maps to centerOfMassLocal, and the pose rotation is undone.
     */
    default Vec3d toLocal(Vec3d w) {
        return poseOrientation().inverse().rotate(w.subtract(poseCenter())).add(centerOfMassLocal());
    }

    default Vec3d toWorld(Vec3d l) {
        return poseCenter().add(poseOrientation().rotate(l.subtract(centerOfMassLocal())));
    }
}

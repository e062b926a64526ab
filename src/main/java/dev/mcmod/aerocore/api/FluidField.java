package dev.mcmod.aerocore.api;

/** Field sampled at a position over a bounding radius. */
@FunctionalInterface
public interface FluidField { FluidState sample(Vec3d position, double radiusM); }

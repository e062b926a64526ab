package dev.mcmod.aerocore.api;

/** Maps a hydrodynamic pitch angle in radians to propeller coefficients. */
@FunctionalInterface public interface PropellerModel { PropellerCoefficients sample(double hydrodynamicPitchRadians); }

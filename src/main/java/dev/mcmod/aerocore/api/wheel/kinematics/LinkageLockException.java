package dev.mcmod.aerocore.api.wheel.kinematics;

import java.util.Locale;

/**
 * The suspension's links cannot all be held at some compression, so the kinematic
 * table cannot be built there.
 */
public final class LinkageLockException extends RuntimeException
{
	private final double compressionM;

	public LinkageLockException(double compressionM, String why)
	{
		// Locale.ROOT keeps the decimal point a '.' whatever the default locale, e.g. "0.153 m".
		super(String.format(Locale.ROOT,
			"The suspension's links bind at %.3f m: %s", compressionM, why));
		this.compressionM = compressionM;
	}

	/** The compression at which the binding showed. */
	public double compressionM()
	{
		return this.compressionM;
	}
}

package dev.mcmod.aerocore.api.power;

/**
 * Solid fuels and their heating values, for {@link SteamEngine}.
 */
public record SolidFuel(String name, double heatingValueJPerKg) {

    /** Coal, J/kg. */
    public static final SolidFuel COAL = new SolidFuel("coal", 27.0e6);

    /**
     * Like COAL, heating values are in J/kg.
     */
    public static final SolidFuel CHARCOAL = new SolidFuel("charcoal", 29.0e6);

    public static final SolidFuel COKE = new SolidFuel("coke", 28.0e6);

    public static final SolidFuel WOOD = new SolidFuel("wood", 15.0e6);
}

package dev.mcmod.aerocore.neoforge.probe;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Masses of vanilla entities. Players and listed types use a fixed mass; any other entity is
 * estimated from its bounding box volume at {@link #HITBOX_DENSITY}.
 */
public final class EntityMasses {
	/** Mass of a human-sized entity. */
	public static final double HUMAN_KG = 62.0;

	/** Density applied to the bounding box of entities without a listed mass, in kg/m³. */
	public static final double HITBOX_DENSITY = 95.67901234567901;

	/**
	 * Keyed by identity, since each EntityType is a single registered instance.
	 */
	private static final Map<EntityType<?>, Double> MASSES = new IdentityHashMap<>();

	static {
		put(HUMAN_KG, EntityType.VILLAGER, EntityType.WANDERING_TRADER,
				EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED,
				EntityType.SKELETON, EntityType.STRAY, EntityType.BOGGED, EntityType.PILLAGER,
				EntityType.VINDICATOR, EntityType.EVOKER, EntityType.ILLUSIONER, EntityType.WITCH,
				EntityType.PIGLIN, EntityType.PIGLIN_BRUTE, EntityType.ZOMBIFIED_PIGLIN);
		put(612, EntityType.COW, EntityType.MOOSHROOM);
		put(131, EntityType.PIG);
		put(71, EntityType.SHEEP);
		put(2, EntityType.CHICKEN, EntityType.RABBIT);
		put(500, EntityType.HORSE, EntityType.SKELETON_HORSE, EntityType.ZOMBIE_HORSE);
		put(165, EntityType.DONKEY);
		put(360, EntityType.MULE);
		put(140, EntityType.LLAMA, EntityType.TRADER_LLAMA);
		put(45, EntityType.GOAT);
		put(50, EntityType.WOLF);
		put(4.5, EntityType.CAT, EntityType.OCELOT, EntityType.SALMON);
		put(6, EntityType.FOX);
		put(345, EntityType.POLAR_BEAR);
		put(100, EntityType.PANDA);
		put(450, EntityType.CAMEL);
		put(5.5, EntityType.ARMADILLO);
		put(0.085, EntityType.AXOLOTL);
		put(0.2, EntityType.FROG);
		put(1.1, EntityType.PARROT);
		// Listed masses bypass the one-gram floor of the estimate, so this stays at 0.0001 kg.
		put(0.0001, EntityType.BEE);
		put(150, EntityType.TURTLE);
		put(300, EntityType.DOLPHIN);
		put(2.5, EntityType.COD);
	}

	private EntityMasses() {
	}

	/**
	 * A later put for the same type overwrites the earlier mass.
	 */
	private static void put(double kg, EntityType<?>... types) {
		for (final var type : types) {
			MASSES.put(type, kg);
		}
	}

	/** The entity's mass in kilograms. */
	public static double massKg(Entity entity) {
		// Players are checked first because they are not in the table.
		if (entity instanceof Player) {
			return HUMAN_KG;
		}
		final var known = MASSES.get(entity.getType());
		if (known != null) {
			return known;
		}
		// Estimate from the bounding box volume, never below one gram
		final var box = entity.getBoundingBox();
		// For example, a 0.6 × 1.8 × 0.6 m box (0.648 m³) gives 95.679 × 0.648 = 62 kg, equal to
		// HUMAN_KG.
		return Math.max(1e-3, HITBOX_DENSITY * box.getXsize() * box.getYsize() * box.getZsize());
	}
}

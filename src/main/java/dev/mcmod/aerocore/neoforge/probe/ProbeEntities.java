/*
 * Registers four entity types under the "aerocore" namespace through a NeoForge
 * `DeferredRegister`. Each holder resolves only after `TYPES` is attached to the mod event bus.
 * All four types use `MobCategory.MISC`, update every tick, are immune to fire, and are marked
 * `noSave`, so they are not written out with the world. They differ only in hitbox size and client
 * tracking range.
 */
package dev.mcmod.aerocore.neoforge.probe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ProbeEntities {
	public static final DeferredRegister<EntityType<?>> TYPES =
			DeferredRegister.create(
					Registries.ENTITY_TYPE,
					"aerocore"
			);

	/**
	 * A 1 × 1 block box, tracked by clients within 8 chunks.
	 */
	public static final DeferredHolder<
			EntityType<?>,
			EntityType<PhysicsProbe>
	> PHYSICS_PROBE =
			TYPES.register(
					"physics_probe",
					() -> EntityType.Builder.of(
									PhysicsProbe::new,
									MobCategory.MISC
							)
							.sized(1, 1)
							.clientTrackingRange(8)
							.updateInterval(1)
							.noSave()
							.fireImmune()
							.build("aerocore:physics_probe")
			);

	/**
	 * 2.6 blocks wide and 1.2 tall.
	 */
	public static final DeferredHolder<
			EntityType<?>,
			EntityType<FloatingPlatform>
	> FLOATING_PLATFORM =
			TYPES.register(
					"floating_platform",
					() -> EntityType.Builder.of(
									FloatingPlatform::new,
									MobCategory.MISC
							)
							.sized(2.6F, 1.2F)
							.clientTrackingRange(8)
							.updateInterval(1)
							.noSave()
							.fireImmune()
							.build("aerocore:floating_platform")
			);

	/**
	 * The hull and the planing boat share the same 6.8 × 1.2 box and a wider tracking range of 10
	 * chunks.
	 */
	public static final DeferredHolder<
			EntityType<?>,
			EntityType<FloatingHull>
	> FLOATING_HULL =
			TYPES.register(
					"floating_hull",
					() -> EntityType.Builder.of(
									FloatingHull::new,
									MobCategory.MISC
							)
							.sized(6.8F, 1.2F)
							.clientTrackingRange(10)
							.updateInterval(1)
							.noSave()
							.fireImmune()
							.build("aerocore:floating_hull")
			);

	public static final DeferredHolder<
			EntityType<?>,
			EntityType<PlaningBoat>
	> PLANING_BOAT =
			TYPES.register(
					"planing_boat",
					() -> EntityType.Builder.of(
									PlaningBoat::new,
									MobCategory.MISC
							)
							.sized(6.8F, 1.2F)
							.clientTrackingRange(10)
							.updateInterval(1)
							.noSave()
							.fireImmune()
							.build("aerocore:planing_boat")
			);

	private ProbeEntities() {
	}
}

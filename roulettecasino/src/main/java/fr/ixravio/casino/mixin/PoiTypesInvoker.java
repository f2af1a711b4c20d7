/*
 * Exposes the static `PoiTypes.register` method so that a point-of-interest type can be registered
 * from outside that class.
 */
package fr.ixravio.casino.mixin;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker vers PoiTypes.register, pour enregistrer un type de POI.
 */
@Mixin(PoiTypes.class)
public interface PoiTypesInvoker {

	@Invoker("register")
	static Holder<PoiType> ixravio$register(ResourceKey<PoiType> key, Set<BlockState> blockStates, int maxTickets, int validRange) {
		// Mixin replaces this body with the call to `register`; the error is thrown only if the
		// invoker was not applied.
		throw new AssertionError();
	}
}

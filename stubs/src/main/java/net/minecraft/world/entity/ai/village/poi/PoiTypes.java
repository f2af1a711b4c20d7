// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: registers point-of-interest types
// (private, as the mod reaches it through its @Invoker mixin).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiTypes {
    private PoiTypes() {}
    private static Holder<PoiType> register(ResourceKey<PoiType> key, Set<BlockState> states, int maxTickets, int validRange) {
        PoiType type = Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, new PoiType(Set.copyOf(states), maxTickets, validRange));
        return BuiltInRegistries.POINT_OF_INTEREST_TYPE.wrapAsHolder(type);
    }
}

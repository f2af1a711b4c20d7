// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams: the loot context keys the mod reads.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Defines only three of Minecraft's keys; the real class has others, such as TOOL.
 */
public final class LootContextParams {
    private LootContextParams() {}

    public static final ContextKey<Entity> THIS_ENTITY = new ContextKey<>("this_entity");
    public static final ContextKey<Vec3> ORIGIN = new ContextKey<>("origin");
    public static final ContextKey<BlockEntity> BLOCK_ENTITY = new ContextKey<>("block_entity");
}

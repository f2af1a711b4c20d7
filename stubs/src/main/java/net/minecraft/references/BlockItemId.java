// Stand-in for Minecraft's net.minecraft.references.BlockItemId: the block key and item key of one block item.
package net.minecraft.references;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record BlockItemId(ResourceKey<Block> block, ResourceKey<Item> item) {
    public static BlockItemId create(Identifier block, Identifier item) {
        return new BlockItemId(ResourceKey.create(Registries.BLOCK, block), ResourceKey.create(Registries.ITEM, item));
    }
}

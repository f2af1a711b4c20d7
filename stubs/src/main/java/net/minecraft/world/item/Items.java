// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, registered under minecraft: ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air");
    public static final Item EMERALD = register("emerald");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    /**
     * A plain Item here with only the block prefix; Minecraft's is a BlockItem that places gold
     * blocks.
     */
    public static final Item GOLD_BLOCK = register("gold_block");

    private static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name));
        Item.Properties properties = new Item.Properties().setId(key);
        if (name.endsWith("_block")) properties.useBlockDescriptionPrefix();
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties));
    }
}

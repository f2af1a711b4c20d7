// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the game's built-in registries the mod uses.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    // Vanilla item tags, by item path: the game's own tags and the loaders' conventional c: tags.
    private static final String[] VANILLA_ITEM_TAGS = {
            "coal=minecraft:coals", "charcoal=minecraft:coals",
            "emerald=c:gems,c:gems/emerald", "diamond=c:gems,c:gems/diamond", "lapis_lazuli=c:gems,c:gems/lapis",
            "quartz=c:gems,c:gems/quartz", "amethyst_shard=c:gems,c:gems/amethyst",
            "gold_ingot=c:ingots,c:ingots/gold", "iron_ingot=c:ingots,c:ingots/iron",
            "copper_ingot=c:ingots,c:ingots/copper", "netherite_ingot=c:ingots,c:ingots/netherite",
            "gold_nugget=c:nuggets,c:nuggets/gold", "iron_nugget=c:nuggets,c:nuggets/iron",
            "redstone=c:dusts,c:dusts/redstone", "glowstone_dust=c:dusts,c:dusts/glowstone",
            "raw_gold=c:raw_materials,c:raw_materials/gold", "raw_iron=c:raw_materials,c:raw_materials/iron",
            "raw_copper=c:raw_materials,c:raw_materials/copper",
            "gold_ore=c:ores,c:ores/gold", "iron_ore=c:ores,c:ores/iron", "diamond_ore=c:ores,c:ores/diamond",
            "emerald_ore=c:ores,c:ores/emerald", "coal_ore=c:ores,c:ores/coal",
            "gold_block=c:storage_blocks,c:storage_blocks/gold", "iron_block=c:storage_blocks,c:storage_blocks/iron",
            "diamond_block=c:storage_blocks,c:storage_blocks/diamond", "emerald_block=c:storage_blocks,c:storage_blocks/emerald",
            "copper_block=c:storage_blocks,c:storage_blocks/copper", "netherite_block=c:storage_blocks,c:storage_blocks/netherite",
            "lapis_block=c:storage_blocks,c:storage_blocks/lapis", "redstone_block=c:storage_blocks,c:storage_blocks/redstone",
            "coal_block=c:storage_blocks,c:storage_blocks/coal",
            "raw_gold_block=c:storage_blocks,c:storage_blocks/raw_gold", "raw_iron_block=c:storage_blocks,c:storage_blocks/raw_iron"};
    private static final Map<Identifier, List<Identifier>> ITEM_TAGS = new HashMap<>();
    static {
        for (String line : VANILLA_ITEM_TAGS) {
            String[] kv = line.split("=");
            List<Identifier> tags = new ArrayList<>();
            for (String t : kv[1].split(",")) tags.add(Identifier.parse(t));
            ITEM_TAGS.put(Identifier.fromNamespaceAndPath("minecraft", kv[0]), List.copyOf(tags));
        }
    }

    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, vanilla("air"), null);
    /**
     * Only ITEM gets tags here, and they come from the fixed table above, looked up by item id. In
     * the game, tags are bound from data packs when they load, so a tag that a data pack adds or
     * changes is not known here.
     */
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, vanilla("air"), id -> ITEM_TAGS.getOrDefault(id, List.of()));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null, null);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, vanilla("pig"), null);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU, null, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, null, null);
    public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = new Registry<>(Registries.POINT_OF_INTEREST_TYPE, null, null);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = new Registry<>(Registries.VILLAGER_PROFESSION, null, null);

    // The game's bootstrap: the vanilla content registers itself as soon as the registries exist.
    static {
        for (String name : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType"}) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    private BuiltInRegistries() {}

    private static Identifier vanilla(String path) { return Identifier.fromNamespaceAndPath("minecraft", path); }
}

/*
 * Maps each listed item id to a companion held-model id, built once in the static block. Other
 * code reads the map three ways: it gets every model id to load, gets the model id for a stack, or
 * gets a baked model for a stack through the platform client service. Stacks whose item is not
 * listed get null from both lookups.
 */
package fr.ixravio.casino.compat.client;

import fr.ixravio.casino.platform.Services;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Catalogue of held item models, keyed by item id. */
public final class CasinoItemModels {
    /**
     * Insertion-ordered, so additionalModels lists ids in the order of the add calls below;
     * re-adding an id would replace its value but keep its first position.
     */
    private static final Map<ResourceLocation, ResourceLocation> HELD = new LinkedHashMap<>();

    static {
        add("casinodeco", "casino_chandelier");
        add("casinodeco", "casino_sign");
        add("casinodeco", "casino_sofa");
        add("casinodeco", "glass_coffee_table");
        add("casinodeco", "glass_table");
        add("casinodeco", "small_casino_sign");
        add("casinodeco", "velvet_rope_post");
        add("casinodeco", "wood_coffee_table");
        add("casinodeco", "wood_table");
        add("casinodeco", "walnut_bar");
        add("casinodeco", "ivory_marble_bar");
        add("casinodeco", "black_marble_bar");
        add("casinodeco", "chandelier_wall_sconce");
        add("casinodeco", "casino_bottles");
        add("casinodeco", "champagne_coupes");
        add("casinodeco", "shot_glasses");
        add("casinodeco", "casino_chip_pile");
        add("casinodeco", "chip_case");
        add("casinodeco", "reception_plaque");
        add("casinodeco", "cash_register");
        add("casinodeco", "vip_only_plaque");
        add("casinodeco", "bottle_display_shelf");
        add("casinodeco", "glass_display_shelf");
        add("casinodeco", "serving_tray");
        add("roulettecasino", "casino_chair");
        add("roulettecasino", "casino_stool");
        add("roulettecasino", "casino_tv");
        add("roulettecasino", "casino_tv_large");
        add("roulettecasino", "casino_tv_3x3");
        add("roulettecasino", "dealer_station");
    }

    private static void add(String namespace, String name) {
        // The model lives under item/ with a _held suffix, so roulettecasino:casino_tv maps to
        // roulettecasino:item/casino_tv_held.
        HELD.put(ResourceLocation.fromNamespaceAndPath(namespace, name),
                ResourceLocation.fromNamespaceAndPath(namespace, "item/" + name + "_held"));
    }

    /**
     * Unmodifiable snapshot, so callers cannot change the catalogue through it.
     */
    public static Collection<ResourceLocation> additionalModels() { return List.copyOf(HELD.values()); }

    /**
     * The registry key of the stack's item is the lookup key; unlisted items give null.
     */
    public static ResourceLocation heldModel(ItemStack stack) { return HELD.get(BuiltInRegistries.ITEM.getKey(stack.getItem())); }

    public static BakedModel baked(ModelManager models, ItemStack stack) {
        ResourceLocation id = heldModel(stack);
        // Unlisted items return null without calling the platform service.
        return id == null ? null : Services.client().standaloneModel(models, id);
    }
    private CasinoItemModels() {}
}

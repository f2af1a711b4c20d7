// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type with its properties and overridable use hooks.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private final ResourceKey<Item> id;
    /**
     * This is stored as a field here. In Minecraft the maximum stack size is a default data
     * component, so a single stack can override it.
     */
    private final int maxStackSize;
    private final boolean blockPrefix;
    final Map<DataComponentType<?>, Object> components; // defaults copied into every new stack

    public Item(Properties properties) {
        id = properties.id;
        maxStackSize = properties.maxStackSize;
        blockPrefix = properties.blockPrefix;
        components = properties.components;
    }

    @Override public Item asItem() { return this; }

    /**
     * Always PASS here, whereas Minecraft's default use first lets consumable and equippable
     * components act.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity player) { return true; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {}
    public boolean isEnabled(FeatureFlagSet enabled) { return true; } // no item here needs an experimental feature

    int maxStackSize() { return maxStackSize; }
    String descriptionId() {
        // Minecraft throws when an item is built without an id, rather than falling back to a key.
        if (id == null) return "item.unregistered";
        return (blockPrefix ? "block." : "item.") + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
    }

    @Override public String toString() { return id == null ? "Item" : id.identifier().toString(); }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON; // tooltip colour only; nothing here reads it
        private boolean blockPrefix;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int max) { maxStackSize = max; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties useBlockDescriptionPrefix() { blockPrefix = true; return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }

    // Context of a tooltip request (nothing the stand-in needs to carry).
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}

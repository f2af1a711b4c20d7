// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and a map of data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null);
    // {id, count (default 1), custom_data (default empty)}: the only per-stack component the game sets is CUSTOM_DATA.
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(s -> BuiltInRegistries.ITEM.getKey(s.getItem())),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            CompoundTag.CODEC.optionalFieldOf("custom_data", new CompoundTag())
                    .forGetter(s -> s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag())
    ).apply(i, ItemStack::decoded));

    private final Item item; // null only for EMPTY
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike like) {
        item = like == null ? null : like.asItem();
        count = item == null ? 0 : 1;
        components = item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.components);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item; this.count = count; this.components = new LinkedHashMap<>(components);
    }

    private static ItemStack decoded(Identifier id, int count, CompoundTag data) {
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // Here an unknown id or air decodes to EMPTY, whereas Minecraft's item codec reports an
        // error for either.
        if (item == null || item == Items.AIR || count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(item);
        stack.count = count;
        if (!data.isEmpty()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> typeHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return typeHolder().is(tag); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public int getMaxStackSize() { return getItem().maxStackSize(); }
    public void grow(int n) { if (this != EMPTY) count += n; }
    public void shrink(int n) { grow(-n); }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty() || n <= 0) return EMPTY;
        ItemStack copy = copy();
        copy.count = n;
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<T> type, T fallback) { return (T) components.getOrDefault(type, fallback); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) { return this == EMPTY ? null : (T) components.put(type, value); }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<T> type) { return (T) components.remove(type); }

    /**
     * Only the item's description key is read. Minecraft's hover name prefers a custom name or
     * item name component.
     */
    public Component getHoverName() { return Component.translatable(getItem().descriptionId()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}

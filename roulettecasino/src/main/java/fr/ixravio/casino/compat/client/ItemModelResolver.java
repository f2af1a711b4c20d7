/*
 * Fills an ItemStackRenderState with what item rendering needs, using the item renderer given at
 * construction. Calling updateForTopItem is what makes that state's render and model methods do
 * anything.
 */
package fr.ixravio.casino.compat.client;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Legacy item-resolver shape backed by the item renderer. */
public final class ItemModelResolver {
    private final ItemRenderer renderer;

    public ItemModelResolver(ItemRenderer renderer) { this.renderer = renderer; }

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Level level, LivingEntity entity, int seed) {
        state.renderer = renderer;
        // A copy, so later changes to the caller's stack do not change what this state renders.
        state.stack = stack.copy();
        state.context = context;
        state.level = level;
        state.seed = seed;
    }
}

/*
 * Post-processes shaped crafting results. When the assembled item is a blackjack, poker or
 * baccarat table, the grid is scanned for a croupier badge or blackjack table carrying a non-empty
 * DealerAppearance, and the first such appearance is put onto the result. Any other result is left
 * untouched.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.DealerAppearance;
import fr.ixravio.casino.RouletteMod;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ShapedRecipe.class)
public abstract class DealerRecipeMixin {
    @Inject(method = "assemble(Lnet/minecraft/world/item/crafting/CraftingInput;)Lnet/minecraft/world/item/ItemStack;", at = @At("RETURN"))
    private void ixravio$dealer(CraftingInput input, CallbackInfoReturnable<ItemStack> callback) {
        int n = input.size();
        ItemStack result = callback.getReturnValue();
        if (!result.is(RouletteMod.BLACKJACK_TABLE.asItem()) && !result.is(RouletteMod.POKER_TABLE.asItem())
                && !result.is(RouletteMod.BACCARAT_TABLE.asItem())) {
            return;
        }

        // Slots are scanned in index order, so with two qualifying ingredients only the
        // lower-indexed one is used. Ingredients with an empty appearance are skipped and the
        // search continues.
        for (int i = 0; i < n; i++) {
            ItemStack ingredient = input.getItem(i);
            if (ingredient.is(RouletteMod.CROUPIER_BADGE) || ingredient.is(RouletteMod.BLACKJACK_TABLE.asItem())) {
                DealerAppearance appearance = DealerAppearance.from(ingredient);
                if (!appearance.isEmpty()) {
                    // The return value is never replaced through setReturnValue; any change comes
                    // from putOn acting on the returned stack.
                    appearance.putOn(result);
                    return;
                }
            }
        }
    }
}

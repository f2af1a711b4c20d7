/*
 * Checks that a dealer look put on a crafting ingredient carries through into the crafted table. A
 * badge or a blackjack table goes in the middle of a row, flanked by gold ingots for the poker
 * table or emeralds for the baccarat table. For the poker table the look must also reach the
 * placed block entity and survive breaking, in the single table item that drops. Each test gets
 * its own server launch, since the launch is an instance field.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The dealer look of a badge or a blackjack table carried by DealerRecipeMixin into a crafted card table. */
class CroupierDealerLookTest {
    private final Launch launch = Launcher.start("fabric");
    private final DealerAppearance look;

    /**
     * One look, with a skin tag and the name Lucy, is built for both tests; equality checks
     * compare against it.
     */
    CroupierDealerLookTest() {
        CompoundTag skin = new CompoundTag();
        skin.putString("url", "https://example.invalid/dealer.png");
        look = new DealerAppearance("easy_npc:humanoid", "HUMANOID", "STEVE", skin, "Lucy");
    }

    /** The mod's recipe crafted from one middle row of a 3x3 grid. */
    private static ItemStack craft(String recipe, ItemStack... row) {
        ShapedRecipe shaped = ShapedRecipe.load(RouletteMod.id(recipe));
        // Only the middle row of the 3 x 3 grid, indices 3 to 5, holds the given items; the other
        // six cells stay empty.
        CraftingInput grid = CraftingInput.of(3, 3, List.of(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
                row[0], row[1], row[2], ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY));
        // The match is checked before assembling, so a grid the recipe rejects fails here and
        // reports the recipe's name.
        assertTrue(shaped.matches(grid), recipe);
        return shaped.assemble(grid);
    }

    @Test
    void aBadgeGivesItsLookToAPokerTableThatKeepsItPlacedAndBroken() {
        ItemStack badge = new ItemStack(RouletteMod.CROUPIER_BADGE);
        look.putOn(badge);
        ItemStack table = craft("poker_table", new ItemStack(Items.GOLD_INGOT), badge, new ItemStack(Items.GOLD_INGOT));
        assertTrue(table.is(RouletteMod.POKER_TABLE_ITEM));
        assertEquals(look, DealerAppearance.from(table));

        ServerLevel level = launch.server.overworld();
        BlockPos pos = new BlockPos(20, 0, 20);
        launch.player.setItemInHand(InteractionHand.MAIN_HAND, table);
        // The use must consume the action, which means the table was placed.
        assertTrue(PlayerActions.useItemOn(launch.player, InteractionHand.MAIN_HAND, pos, Direction.UP).consumesAction());
        assertEquals(look, ((CasinoDealerTable) level.getBlockEntity(pos)).dealerAppearance());

        assertTrue(PlayerActions.breakBlock(launch.player, pos));
        // Searches three blocks around pos and expects exactly one drop, the poker table item
        // still carrying the look.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3));
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(RouletteMod.POKER_TABLE_ITEM));
        assertEquals(look, DealerAppearance.from(drops.getFirst().getItem()));
    }

    @Test
    void aBlackjackTableGivesItsLookToABaccaratTable() {
        ItemStack blackjack = new ItemStack(RouletteMod.BLACKJACK_TABLE_ITEM);
        look.putOn(blackjack);
        ItemStack baccarat = craft("baccarat_table", new ItemStack(Items.EMERALD), blackjack, new ItemStack(Items.EMERALD));
        assertTrue(baccarat.is(RouletteMod.BACCARAT_TABLE_ITEM));
        assertEquals(look, DealerAppearance.from(baccarat));
    }
}

/*
 * Buys the hiring card through the vanilla MerchantScreen on a client launch. A croupier is placed
 * two blocks from the player, and 30 emeralds go into the player's first main-inventory slot. A
 * main-hand interaction opens the screen one tick later. The rendered frame is checked for the
 * croupier background and a fill in its colour. Four slot clicks then pay, take the card and store
 * it. After the screen closes, the test checks the card, the 6 leftover emeralds and one recorded
 * use on the offer.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.CasinoTestKit.clickSlot;
import static fr.ixravio.casino.CasinoTestKit.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A player buys the hiring card from a croupier through the game's trade screen, which wears the croupier's look. */
class CroupierTradeTest {
    @Test
    void aPlayerBuysTheHiringCardOnTheCroupiersTradeScreen() {
        Launch launch = Launcher.startClient("fabric");
        ServerPlayer player = launch.player;
        Villager croupier = new Villager(EntityType.VILLAGER, launch.level());
        croupier.setVillagerData(croupier.getVillagerData()
                .withProfession(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(RouletteMod.CROUPIER)));
        croupier.setPos(2.5, 0, 0.5);
        launch.level().addFreshEntity(croupier);
        // Inventory slot 9 is the first slot above the hotbar, so the emeralds appear in the
        // menu's first player-inventory slot, index 3.
        player.getInventory().setItem(9, new ItemStack(Items.EMERALD).copyWithCount(30));

        player.interactOn(croupier, InteractionHand.MAIN_HAND);
        // One tick lets the open-screen request reach the client before the screen is read.
        launch.tick(1);
        MerchantScreen screen = assertInstanceOf(MerchantScreen.class, launch.screen());
        // The croupier's look: its own background, and the trade button framed in its colours.
        GuiGraphicsExtractor frame = launch.frame(0, 0).graphics();
        assertTrue(frame.drawn.stream().anyMatch(d -> d.kind().equals("blit") && RouletteMod.id("textures/gui/croupier_trade.png").equals(d.value())));
        assertTrue(frame.drawn.stream().anyMatch(d -> d.kind().equals("fill") && ((int[]) d.value())[2] == 0xFF16271F
                && ((int[]) d.value())[0] == 88));

        // The emeralds into the first payment slot, the card out of the result slot into the inventory.
        MerchantMenu menu = (MerchantMenu) launch.clientMenu();
        // Vanilla MerchantScreen is 276 by 166 and is centred, so this gives its top-left corner,
        // which clickSlot offsets slot positions from.
        int left = (screen.width - 276) / 2, top = (screen.height - 166) / 2;
        // Slot 3 holds the 30 emeralds, so this click picks up the whole stack.
        clickSlot(launch, left, top, menu.getSlot(3), 0);
        // Dropping the stack into payment slot 0 fills the trade, and the card appears in result
        // slot 2.
        clickSlot(launch, left, top, menu.getSlot(0), 0);
        // Taking the result charges the price from the payment slot and puts the card on the
        // cursor.
        clickSlot(launch, left, top, menu.getSlot(2), 0);
        // Slot 4 is the next empty inventory slot, so the card lands in the player's inventory.
        clickSlot(launch, left, top, menu.getSlot(4), 0);
        // Closing the menu returns the emeralds still in the payment slot. The check of 6 counts
        // on that: 30 minus a price of 24.
        screen.onClose();
        launch.tick(1);
        assertNull(launch.screen());
        assertEquals(1, count(player, RouletteMod.HIRING_CARD));
        assertEquals(6, count(player, Items.EMERALD));
        // One use recorded on the offer shows the server ran the trade, not just a client-side
        // item move.
        assertEquals(1, croupier.getOffers().getFirst().getUses());
    }
}

/*
 * Drives the croupier hand's settings screen as an admin on a Fabric client, and checks each edit
 * made there against what the server-side tables then do. One client is started for the whole
 * class. Each test places its own table at its own coordinates, so the tests never share a table
 * in the common world. settingsOf opens the screen on a table part and returns the view the client
 * holds a tick later. stake opens the table's menu empty-handed and tries to move one item into
 * bet slot 0. Clicks and searches go through the CasinoSettingsScreens helpers, which tick after
 * each click so that every edit round-trips through the server before the next assertion.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.CasinoSettingsScreens.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The croupier hand and CasinoSettingsScreen, as the admin uses them from the client. */
class CasinoSettingsScreenTest {
    /**
     * Shared by every test; set once in start, so tests see the world and inventory that earlier
     * tests left behind.
     */
    static Launch launch;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        // One tick after start, so the player and level are in place before any test reads them.
        launch = Launcher.startClient("fabric").tick(1);
        player = launch.player;
    }

    /** The croupier hand used on a part of the table at pos (creative, hand held), the view shown a tick later. */
    static CasinoSettings.View settingsOf(BlockPos part) {
        // Creative is required because the croupier hand refuses to open settings in survival, as
        // the first test shows.
        player.setCreative(true);
        hold(launch, CroupierHandItem.ITEM);
        // Using the hand on a part of the table gives a machine view; using it in the air gives
        // the world view instead.
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, part, Direction.UP);
        // The view reaches the client only on the next tick, so reading it earlier would return
        // the previous one.
        launch.tick(1);
        return CasinoSettingsClient.view();
    }

    /** Opens the table's menu with an empty hand and puts one item on bet slot 0: whether the slot took it. */
    static boolean stake(BlockPos part, Item item) {
        // Closes any screen left open, such as the settings panel, before the table's menu is
        // opened.
        if (launch.screen() != null) launch.screen().onClose();
        // An empty hand opens the table's own menu; holding the croupier hand would open the
        // settings instead.
        hold(launch, null);
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, part, Direction.UP);
        var menu = player.containerMenu;
        player.getInventory().setItem(1, new ItemStack(item));
        // The hotbar's nine slots come last in the menu, so size - 9 is hotbar slot 0 and size - 8
        // is slot 1, where the item was just put.
        int slot = menu.slots.size() - 8; // the inventory's hotbar slot 1 in the menu
        // A first click lifts the stack onto the cursor, and the second click drops it on bet slot
        // 0.
        menu.clicked(slot, 0, ContainerInput.PICKUP, player);
        menu.clicked(0, 0, ContainerInput.PICKUP, player);
        boolean taken = menu.getSlot(0).getItem().is(item);
        // When the slot refuses the item it stays on the cursor, so a third click returns it to
        // hotbar slot 1 instead of leaving it carried.
        if (!taken) menu.clicked(slot, 0, ContainerInput.PICKUP, player);
        return taken;
    }

    /**
     * Sums stack sizes over every slot the inventory container reports, not just the hotbar, so
     * winnings land wherever they are counted.
     */
    static int count(Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void worldAndMachineSettingsOpenOnlyInCreative() {
        // Table at (2, -1, 2); its part at (3, -1, 3) is the one used below.
        RouletteBlockEntity table = table(launch, 2, 2);
        BlockPos part = new BlockPos(3, -1, 3);
        hold(launch, CroupierHandItem.ITEM);
        player.setCreative(false);
        launch.tick(1);
        // On the client the use passes through untouched, and on the server both the air use and
        // the block use fail.
        assertEquals(InteractionResult.PASS, launch.useItemOnClient(InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.FAIL, PlayerActions.useItem(player, InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.FAIL, PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, part, Direction.UP));
        launch.tick(1);
        // No screen opens even a tick later; the player only receives the creative-only chat
        // message.
        assertNull(launch.screen());
        assertEquals(Component.translatable("message.roulettecasino.croupier_hand.creative_only"), player.messages.getLast());

        player.setCreative(true);
        launch.tick(1);
        launch.useItemOnClient(InteractionHand.MAIN_HAND);
        launch.tick(1);
        assertInstanceOf(CasinoSettingsScreen.class, launch.screen());
        // A use in the air, with no block targeted, opens the world settings.
        assertEquals("world", CasinoSettingsClient.view().target());
        CasinoSettings.View machine = settingsOf(part);
        assertEquals("machine", machine.target());
        // The part used is (3, -1, 3), yet the view reports the table's own position (2, -1, 2),
        // the block entity's.
        assertEquals(table.getBlockPos().asLong(), machine.position());
        assertEquals("roulette", machine.type());
        launch.screen().onClose();
    }

    @Test
    void betEditedOnTheScreenChangesWhatTheTableAccepts() {
        table(launch, -3, 2);
        BlockPos part = new BlockPos(-2, -1, 3);
        // By default the table refuses gold nuggets as a stake.
        assertFalse(stake(part, Items.GOLD_NUGGET));
        player.closeContainer();
        settingsOf(part);
        search(launch, "gold_nugget");
        // Clicking the first cell of the catalogue grid, after filtering on gold_nugget, adds that
        // item to the bet list.
        click(launch, GRID_X, GRID_Y);
        assertEquals(List.of("minecraft:gold_nugget"), CasinoSettingsClient.view().settings().bets());
        assertTrue(stake(part, Items.GOLD_NUGGET));
        player.closeContainer();
    }

    @Test
    void chanceAndExchangeEditedOnTheScreenDecideTheSpin() {
        RouletteBlockEntity table = table(launch, 2, -4);
        BlockPos part = new BlockPos(3, -1, -3);
        settingsOf(part);
        // The casino pays emeralds won in gold blocks: Gains tab, the emerald's row, Edit, Output, Total, Save.
        click(launch, 28, 50);
        click(launch, tab(1), TAB_Y);
        search(launch, "emerald");
        click(launch, GRID_X + 3, GRID_Y);
        click(launch, 160, ACTIONS);
        click(launch, 190, 120);
        search(launch, "gold_block");
        click(launch, GRID_X, GRID_Y);
        click(launch, 190, 171);
        click(launch, 190, ACTIONS);
        // One rule now turns emeralds won into gold blocks: from emerald, to gold_block, amount 1,
        // flag false.
        assertEquals(List.of(new CasinoExchange.Rule("minecraft:emerald", "minecraft:gold_block", 1, false)),
                CasinoSettingsClient.view().settings().exchanges());
        // The table's win chance at 100 (slider at its right end), then at 0 (left end): a sure win, then a sure loss.
        for (int chance : new int[] {100, 0}) {
            settingsOf(part);
            click(launch, tab(2), TAB_Y);
            // Reopening settings on the table returns to machine level each round. The two x
            // values are the slider's ends, at 100 and 0.
            click(launch, chance == 100 ? 343 : 143, 96);
            assertEquals(chance, CasinoSettingsClient.view().settings().chance());
            // Counted before each spin, so gold blocks from the first round do not count in the
            // second.
            int before = count(Items.GOLD_BLOCK);
            assertTrue(stake(part, Items.EMERALD));
            assertTrue(player.containerMenu.clickMenuButton(player, RouletteMenu.SOLO));
            // 300 ticks is enough for the spin to finish, which the next line checks.
            launch.tick(300);
            assertFalse(table.isSpinning());
            // A sure win pays two gold blocks for the one emerald staked; a sure loss pays none.
            // In both cases no emerald comes back, because the exchange rule pays winnings out as
            // gold.
            assertEquals(chance == 100 ? 2 : 0, count(Items.GOLD_BLOCK) - before);
            assertEquals(0, count(Items.EMERALD));
        }
    }

    @Test
    void protectionRenameCopyPasteResetAndBrowsingOnTheScreen() {
        // First table at (-3, -1, -4) and second at (-3, -1, 6), with parts at x + 1, z + 1.
        RouletteBlockEntity first = table(launch, -3, -4), second = table(launch, -3, 6);
        BlockPos part = new BlockPos(-2, -1, -3), other = new BlockPos(-2, -1, 7);
        // Protection (world, last tab): survival players can no longer break the tables.
        settingsOf(part);
        click(launch, 28, 50);
        click(launch, tab(3), TAB_Y);
        // At world level the last tab holds protection, and this click turns breaking off.
        click(launch, 204, 100);
        assertFalse(CasinoSettingsClient.view().breakable());
        player.setCreative(false);
        // Once protection is on, a survival break attempt fails and the table block stays.
        assertFalse(PlayerActions.breakBlock(player, part));
        assertTrue(launch.level().getBlockState(part).is(RouletteMod.TABLE));
        // The first table: only listed bets (Bets tab), renamed (Name tab), copied.
        settingsOf(part);
        click(launch, tab(0), TAB_Y);
        click(launch, 226, ACTIONS);
        assertTrue(first.croupierSettings().onlyListed());
        // At machine level the same last tab is the name tab, so search fills the name box rather
        // than a catalogue filter.
        click(launch, tab(3), TAB_Y);
        search(launch, "Lucky");
        click(launch, 200, ACTIONS);
        assertEquals("Lucky", CasinoSettingsClient.view().name());
        assertEquals("Lucky", first.machineIdentity().name());
        // The copy button stores the table's settings in the hand item's custom data, including
        // the name under IxraVioCopyName.
        click(launch, 160, BOTTOM);
        assertEquals("Lucky", player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getString("IxraVioCopyName").orElse(""));
        // Pasted on the second table with a sneaking use, then reset there (two clicks confirm).
        player.setShiftKeyDown(true);
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, other, Direction.UP);
        player.setShiftKeyDown(false);
        assertTrue(second.croupierSettings().onlyListed());
        assertEquals(Component.translatable("message.roulettecasino.croupier_hand.pasted",
                CasinoMachine.displayName("roulette", "", second.machineIdentity().number())), player.messages.getLast());
        settingsOf(other);
        click(launch, 290, BOTTOM);
        // Reset asks for confirmation, so it takes a second click on the same spot before the
        // settings return to EMPTY.
        click(launch, 290, BOTTOM);
        assertEquals(CroupierSettings.EMPTY, second.croupierSettings());
        // Browsing: back to the world, then the first table's row in the machine list; the copy is forgotten there.
        click(launch, 28, 50);
        var rows = CasinoSettingsClient.view().machines().stream().map(CasinoSettings.Listed::position).toList();
        // Machine rows start at y 92 and sit 18 apart, so a table third in the list is clicked at
        // y 128.
        click(launch, 28, 92 + 18 * rows.indexOf(first.getBlockPos().asLong()));
        assertEquals(first.getBlockPos().asLong(), CasinoSettingsClient.view().position());
        click(launch, 28, 50);
        // The same button clicked at world level clears the copied data from the hand item,
        // leaving its tag empty.
        click(launch, 160, BOTTOM);
        assertTrue(player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().isEmpty());
        launch.screen().onClose();
    }
}

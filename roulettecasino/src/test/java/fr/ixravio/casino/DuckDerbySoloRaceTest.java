/*
 * Runs solo derby races on a shared client launch with the launch's own player, whose inventory
 * and messages are cleared before each test. The tests cover a forced win staked through the
 * client screen, a random race staked through server menu clicks, and the rule that a bet may fill
 * several slots but only one lane. The last test breaks the derby mid-race and checks that its
 * parts are gone, one item drops and the payout arrives. Each test uses its own anchor x: 0, 40,
 * 80 or 120.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.CasinoTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The solo derby race, its lane rule and breaking the derby mid-race. */
class DuckDerbySoloRaceTest {
    static final Launch LAUNCH = Launcher.startClient("fabric");
    /**
     * Every test instance refers to the same launch player, which is why the per-test reset below
     * is needed.
     */
    final ServerPlayer player = LAUNCH.player;

    @BeforeEach
    void emptyHanded() {
        // An empty inventory makes each emerald count equal the payout alone.
        player.getInventory().clearContent();
        player.messages.clear();
    }

    @Test
    void soloRaceThroughTheScreenWithAForcedWinnerPaysThreeTimes() {
        BlockPos anchor = new BlockPos(0, 0, 2);
        DuckDerbyBlockEntity machine = DuckDerbyPlay.place(player, anchor);
        machine.croupierSettings(CroupierSettings.EMPTY.withChance(100)); // the croupier's setting: the staked lane wins
        DuckDerbyPlay.open(player, anchor, 10);
        LAUNCH.tick(1);
        DuckDerbyScreen screen = assertInstanceOf(DuckDerbyScreen.class, LAUNCH.screen());
        DuckDerbyPlay.clickSlot(LAUNCH, screen, DuckDerbyPlay.HOTBAR_0);
        // Dropping the carried stack on bet slot 2 stakes all 10 emeralds on lane 2.
        DuckDerbyPlay.clickSlot(LAUNCH, screen, 2);
        // One tick lets the client clicks reach the server menu that stakedLane reads.
        LAUNCH.tick(1);
        assertEquals(2, ((DuckDerbyMenu) player.containerMenu).stakedLane());
        LAUNCH.press(button(screen, "gui.roulettecasino.derby.solo"));
        LAUNCH.tick(1);
        assertTrue(machine.isRacing());
        // With the chance at 100, the staked lane 2 is the winner.
        assertEquals(2, machine.winner());
        assertNull(LAUNCH.screen());
        // The stake is taken when the race starts.
        assertEquals(0, count(player, Items.EMERALD));
        while (machine.isRacing()) LAUNCH.tick(1);
        LAUNCH.tick(20);
        // 10 staked, paid three times: 30.
        assertEquals(30, count(player, Items.EMERALD));
        assertTrue(player.messages.contains(Component.translatable("message.roulettecasino.derby.personal_win")));
    }

    @Test
    void randomSoloRacePaysTheStakedLaneByItsPlace() {
        BlockPos anchor = new BlockPos(40, 0, 2);
        DuckDerbyBlockEntity machine = DuckDerbyPlay.place(player, anchor);
        DuckDerbyMenu menu = DuckDerbyPlay.open(player, anchor, 4);
        DuckDerbyPlay.stake(player, menu, 1);
        // Button 0 starts a solo race at once on the server, so the winner is already known on the
        // next line.
        assertTrue(menu.clickMenuButton(player, 0));
        int winner = machine.winner(), second = DuckDerbyBlockEntity.runnerUp(machine.plan());
        assertNotEquals(winner, second);
        while (machine.isRacing()) LAUNCH.tick(1);
        LAUNCH.tick(20);
        // A stake of 4 pays 12 if lane 1 wins, 4 back if it is second, and nothing otherwise.
        assertEquals(winner == 1 ? 12 : second == 1 ? 4 : 0, count(player, Items.EMERALD));
    }

    @Test
    void betsStayInOneLane() {
        BlockPos anchor = new BlockPos(80, 0, 2);
        DuckDerbyPlay.place(player, anchor);
        DuckDerbyMenu menu = DuckDerbyPlay.open(player, anchor, 6);
        menu.clicked(DuckDerbyPlay.HOTBAR_0, 1, ContainerInput.PICKUP, player); // right click: half the stack
        // Bet slot 5 is lane 1 (5 mod 4), and it takes the 3 emeralds picked up.
        menu.clicked(5, 0, ContainerInput.PICKUP, player);
        // Picks up the other 3 from the hotbar.
        menu.clicked(DuckDerbyPlay.HOTBAR_0, 0, ContainerInput.PICKUP, player);
        menu.clicked(6, 0, ContainerInput.PICKUP, player); // lane 2 is closed while lane 1 holds the bet
        assertTrue(menu.getSlot(6).getItem().isEmpty());
        assertEquals(3, menu.getCarried().getCount());
        // Slot 9 is also lane 1 (9 mod 4), so it accepts the rest.
        menu.clicked(9, 0, ContainerInput.PICKUP, player); // lane 1, row 2 takes it
        assertEquals(1, menu.stakedLane());
        // The 3 + 3 emeralds are split across the two lane-1 slots.
        assertEquals(6, menu.getSlot(5).getItem().getCount() + menu.getSlot(9).getItem().getCount());
        player.closeContainer();
        assertEquals(6, count(player, Items.EMERALD)); // an unplayed draft comes back on close
    }

    @Test
    void breakingTheDerbyMidRacePaysWhatIsOwedAtOnceAndDropsItOnce() {
        BlockPos anchor = new BlockPos(120, 0, 2);
        DuckDerbyBlockEntity machine = DuckDerbyPlay.place(player, anchor);
        DuckDerbyPlay.stake(player, DuckDerbyPlay.open(player, anchor, 5), 0);
        machine.start(player, 0);
        LAUNCH.tick(30);
        assertTrue(machine.isRacing());
        // Breaks one outer part, not the anchor, while the race is running.
        assertTrue(PlayerActions.breakBlock(player, anchor.offset(1, 0, 2)));
        // Every part the facing places around the anchor must be air, so the whole machine went
        // with one break.
        for (int part = 0; part < DuckDerbyBlock.PARTS; part++)
            assertTrue(LAUNCH.level().getBlockState(DuckDerbyBlock.partPos(anchor, machine.getBlockState().getValue(DuckDerbyBlock.FACING), part)).isAir());
        var drops = LAUNCH.level().getEntitiesOfClass(ItemEntity.class, new AABB(anchor).inflate(8));
        // Within 8 blocks there is a single item entity, the derby itself: no second copy and no
        // stake on the ground.
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItem().is(RouletteMod.DUCK_DERBY_ITEM));
        LAUNCH.tick(20);
        // The forced lane-0 win on a stake of 5 pays 15 to the player, not as dropped items.
        assertEquals(15, count(player, Items.EMERALD));
    }
}

/*
 * Runs group derby races on a shared client launch. players() places a derby with the first player
 * and stands the extra players at the same spot, 1.5 blocks in front. The first test enrols the
 * launch's own player through the client screen and three more through server menu clicks. It
 * checks that a withdraw refunds and a rejoin restores the count. It then ticks to the edge of the
 * ENROLL_TICKS window, runs the race and checks every lane's payout. The second test breaks the
 * derby during enrollment and expects every stake refunded.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.CasinoTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The group race: join, withdraw, the 200-tick window, settlement for every player; breaking during enrollment. */
class DuckDerbyGroupRaceTest {
    static final Launch LAUNCH = Launcher.startClient("fabric");

    /** Players standing in front of a new derby at anchor, each with their own menu open. */
    static List<ServerPlayer> players(BlockPos anchor, int count) {
        List<ServerPlayer> players = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Extra player names are built from the anchor x and index, so the two tests (anchors
            // 0 and 40) never join the same name twice on the shared server.
            ServerPlayer p = i == 0 ? LAUNCH.player : LAUNCH.server.joinPlayer("Group" + anchor.getX() + "_" + i);
            // Only the first player places the derby; the others join the one already there.
            if (i == 0) DuckDerbyPlay.place(p, anchor);
            p.setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() - 1.5);
            players.add(p);
        }
        return players;
    }

    @Test
    void groupRaceSettlesEveryLaneAfterTheWindow() {
        BlockPos anchor = new BlockPos(0, 0, 2);
        List<ServerPlayer> players = players(anchor, 4);
        DuckDerbyBlockEntity machine = (DuckDerbyBlockEntity) LAUNCH.level().getBlockEntity(anchor);
        // Opens the client-side screen for player 0 with 4 emeralds in hotbar slot 0.
        DuckDerbyPlay.open(players.get(0), anchor, 4);
        LAUNCH.tick(1);
        DuckDerbyScreen screen = assertInstanceOf(DuckDerbyScreen.class, LAUNCH.screen());
        DuckDerbyPlay.clickSlot(LAUNCH, screen, DuckDerbyPlay.HOTBAR_0);
        // Bet slot 0 is lane 0, so player 0 stakes 4 on lane 0 through real screen clicks.
        DuckDerbyPlay.clickSlot(LAUNCH, screen, 0);
        // One tick carries the clicks to the server menu before the group button is pressed.
        LAUNCH.tick(1);
        LAUNCH.press(button(screen, "gui.roulettecasino.derby.group"));
        long window = LAUNCH.level().getGameTime() + DuckDerbyBlockEntity.ENROLL_TICKS; // joined on the next tick
        LAUNCH.tick(2);
        // Two ticks let the join reach the server and its reply return to the client.
        assertTrue(machine.confirmed(players.get(0).getUUID()));
        assertNull(LAUNCH.screen()); // the lobby told the client it joined, so its screen closed itself
        // Bet slot index equals the lane for slots 0 to 3. Each remaining player stakes all 4
        // emeralds on its own lane and presses button 1 to enrol.
        for (int lane = 1; lane < 4; lane++) {
            ServerPlayer p = players.get(lane);
            DuckDerbyMenu menu = DuckDerbyPlay.open(p, anchor, 4);
            DuckDerbyPlay.stake(p, menu, lane);
            assertTrue(menu.clickMenuButton(p, 1));
            // All 4 emeralds sit in the machine after enrolling.
            assertEquals(0, count(p, Items.EMERALD));
        }
        assertEquals(4, machine.participantCount());
        DuckDerbyMenu last = (DuckDerbyMenu) players.get(3).containerMenu;
        assertTrue(last.clickMenuButton(players.get(3), 2)); // withdraw: the stake comes back
        assertEquals(4, count(players.get(3), Items.EMERALD));
        assertEquals(3, machine.participantCount());
        // The returned 4 go back onto lane 3 through the same open menu, and button 1 enrols
        // again.
        DuckDerbyPlay.stake(players.get(3), last, 3);
        assertTrue(last.clickMenuButton(players.get(3), 1));
        players.forEach(ServerPlayer::closeContainer);
        // Ticks up to the last tick of the window. For example, with window at time W, the clock
        // ends at W minus 1 and enrollment is still open; one more tick starts the race.
        LAUNCH.tick((int) (window - 1 - LAUNCH.level().getGameTime()));
        assertTrue(machine.enrolling());
        LAUNCH.tick(1);
        assertTrue(machine.isRacing());
        // Winner and runner-up are read from the plan as soon as the race starts, before
        // settlement.
        int winner = machine.winner(), second = DuckDerbyBlockEntity.runnerUp(machine.plan());
        while (machine.isRacing()) LAUNCH.tick(1);
        LAUNCH.tick(20);
        for (int lane = 0; lane < 4; lane++)
            assertEquals(lane == winner ? 12 : lane == second ? 4 : 0, count(players.get(lane), Items.EMERALD), "lane " + lane);
    }

    @Test
    void breakingTheDerbyDuringEnrollmentGivesTheStakesBack() {
        BlockPos anchor = new BlockPos(40, 0, 2);
        List<ServerPlayer> players = players(anchor, 2);
        for (int lane = 0; lane < 2; lane++) {
            // Each of the two players stakes 7 on its own lane (0 and 1) and enrols with button 1.
            DuckDerbyMenu menu = DuckDerbyPlay.open(players.get(lane), anchor, 7);
            DuckDerbyPlay.stake(players.get(lane), menu, lane);
            assertTrue(menu.clickMenuButton(players.get(lane), 1));
        }
        // Breaking the anchor block while enrollment is open must cancel the window.
        assertTrue(PlayerActions.breakBlock(players.get(0), anchor));
        LAUNCH.tick(20);
        // Within 20 ticks both players have their full 7 back.
        for (ServerPlayer p : players) assertEquals(7, count(p, Items.EMERALD));
    }
}

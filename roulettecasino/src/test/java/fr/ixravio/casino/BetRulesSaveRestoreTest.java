package fr.ixravio.casino;

import static fr.ixravio.casino.CasinoSettingsScreens.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.GameHooks;
import host.launch.Launch;
import host.launch.Launcher;
import host.net.Network;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The casino's own bet rules under NeoForge: edited on the world settings screen, saved with the world, sent on join, dropped on leaving. */
class BetRulesSaveRestoreTest {
    @Test
    void betRulesEditedOnTheScreenAreSavedRestoredSentOnJoinAndForgotten() {
        Launch launch = Launcher.startClient("neoforge").tick(1); // the Fabric wiring runs in CasinoSettingsScreenTest
        launch.player.setCreative(true);
        hold(launch, CroupierHandItem.ITEM);
        launch.useItemOnClient(InteractionHand.MAIN_HAND);
        launch.tick(1);
        // Bets tab of the world: the gold nugget becomes a bet, the emerald (a bet by its tag) no longer is.
        search(launch, "gold_nugget");
        click(launch, GRID_X, GRID_Y);
        search(launch, "emerald");
        click(launch, GRID_X, GRID_Y);
        assertEquals(Set.of(Items.GOLD_NUGGET), CasinoBetRules.current().bets());
        assertEquals(Set.of(Items.EMERALD), CasinoBetRules.current().notBets());
        assertTrue(CasinoBets.accepts(new ItemStack(Items.GOLD_NUGGET)));
        assertFalse(CasinoBets.accepts(new ItemStack(Items.EMERALD)));
        var rules = new CasinoBetRules.RulesPayload(List.of(Identifier.parse("minecraft:gold_nugget")), List.of(Identifier.parse("minecraft:emerald")));
        // Another player's edit reaches every player: the nugget is taken off and put back.
        var other = launch.server.joinPlayer("Other");
        other.setCreative(true);
        other.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(CroupierHandItem.ITEM));
        CasinoBetRules.edit(other, new CasinoBetRules.EditPayload(CasinoBetRules.NOT_A_BET, Identifier.parse("minecraft:gold_nugget")));
        launch.sync();
        assertEquals(List.of(), ((CasinoBetRules.RulesPayload) Network.lastReceived(CasinoBetRules.RulesPayload.TYPE).payload()).bets());
        CasinoBetRules.edit(other, new CasinoBetRules.EditPayload(CasinoBetRules.BET, Identifier.parse("minecraft:gold_nugget")));
        launch.sync();
        assertEquals(rules, Network.lastReceived(CasinoBetRules.RulesPayload.TYPE).payload());
        launch.screen().onClose();

        // Saved, the client leaves (the rules are forgotten), the server restarts and the player joins again.
        launch.server.saveAll();
        GameHooks.clientDisconnect(launch.minecraft());
        assertEquals(Set.of(), CasinoBetRules.current().notBets());
        GameHooks.serverStopped(launch.server);
        launch.server.reload();
        GameHooks.serverStarted(launch.server);
        assertEquals(Set.of(Items.GOLD_NUGGET), CasinoBetRules.current().bets());
        assertEquals(Set.of(Items.EMERALD), CasinoBetRules.current().notBets());
        var before = Network.lastReceived(CasinoBetRules.RulesPayload.TYPE);
        GameHooks.playerJoined(launch.player);
        launch.sync();
        assertNotSame(before, Network.lastReceived(CasinoBetRules.RulesPayload.TYPE));
        assertEquals(rules, Network.lastReceived(CasinoBetRules.RulesPayload.TYPE).payload());
    }
}

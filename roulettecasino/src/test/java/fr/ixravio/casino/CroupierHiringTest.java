/*
 * Checks a hiring card used on villagers through the loader's entity-use hook and through
 * interactOn. The first test, ordered first, shows cases where nothing is taken. A plain villager
 * passes. A croupier busy trading fails. A croupier in a client level reports success but changes
 * nothing. An empty hand leaves the croupier to his own interaction. The second test hires a
 * croupier. It removes the villager, spends one card and gives one badge, then checks the badge
 * stream's particles and card flip sound. Once the last card is spent, the badge lands in the off
 * hand. After the server stops, ticking the streams adds no particles.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.GameHooks;
import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A hiring card used on a croupier villager, through the loader's entity-use hook. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CroupierHiringTest {
    private final Launch launch = Launcher.start("fabric");
    private final ServerPlayer player = launch.player;

    /**
     * Every villager stands at (2.5, 0, 0.5); only a croupier gets the mod's profession.
     */
    private static Villager villager(Level level, boolean croupier) {
        Villager villager = new Villager(EntityType.VILLAGER, level);
        if (croupier) villager.setVillagerData(villager.getVillagerData()
                .withProfession(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(RouletteMod.CROUPIER)));
        villager.setPos(2.5, 0, 0.5);
        level.addFreshEntity(villager);
        return villager;
    }

    /**
     * Counts inventory stacks that hold a badge, not the number of badges in them.
     */
    private long badges() {
        return player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(RouletteMod.CROUPIER_BADGE)).count();
    }

    @Test
    @Order(1)
    void takesNothingFromOthersTheClientOrABusyCroupier() {
        Level level = launch.server.overworld();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RouletteMod.HIRING_CARD).copyWithCount(3));
        Villager plain = villager(level, false);
        assertEquals(InteractionResult.PASS, GameHooks.useEntity(player, level, InteractionHand.MAIN_HAND, plain));
        Villager busy = villager(level, true);
        // Trading with another joined player makes this croupier busy, so the card use fails.
        busy.startTrading(launch.server.joinPlayer("Trader"));
        assertEquals(InteractionResult.FAIL, player.interactOn(busy, InteractionHand.MAIN_HAND));
        // In a client level the hook answers SUCCESS, but nothing is removed and no card is spent.
        Villager remote = villager(new ClientLevel(), true);
        assertEquals(InteractionResult.SUCCESS, GameHooks.useEntity(player, remote.level(), InteractionHand.MAIN_HAND, remote));
        assertFalse(plain.isRemoved() || busy.isRemoved() || remote.isRemoved());
        // All three cards remain and no badge was given across the three cases.
        assertEquals(3, player.getMainHandItem().getCount());
        assertEquals(0, badges());
        // Without a card the croupier is left to his own interaction.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Villager croupier = villager(level, true);
        assertEquals(InteractionResult.PASS, GameHooks.useEntity(player, level, InteractionHand.MAIN_HAND, croupier));
        assertFalse(croupier.isRemoved());
    }

    @Test
    @Order(2)
    void aCardHiresTheCroupierForABadgeWhoseStreamEndsAtServerStop() {
        Level level = launch.server.overworld();
        Villager croupier = villager(level, true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The card is in the off hand while the main hand is empty, yet the use through the main
        // hand still hires the croupier.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(RouletteMod.HIRING_CARD).copyWithCount(2));
        assertEquals(InteractionResult.SUCCESS, player.interactOn(croupier, InteractionHand.MAIN_HAND));
        assertTrue(croupier.isRemoved());
        // One of the two cards is spent.
        assertEquals(1, player.getOffhandItem().getCount());
        assertEquals(1, badges());
        // The badge stream flies to the player for 15 ticks and ends with the card flip.
        int before = level.particles.size();
        launch.tick(15);
        assertTrue(level.particles.size() > before);
        assertTrue(level.sounds.stream().anyMatch(s -> s.sound() == RouletteMod.CARD_FLIP));

        // This hire spends the last card, and the badge takes the off hand that the card left
        // empty.
        assertEquals(InteractionResult.SUCCESS, player.interactOn(villager(level, true), InteractionHand.OFF_HAND));
        assertTrue(player.getOffhandItem().is(RouletteMod.CROUPIER_BADGE));
        launch.stop();
        int afterStop = level.particles.size();
        // Ticking the streams after the stop adds no particles, so the stream ended with the
        // server.
        CroupierHiring.tickStreams();
        assertEquals(afterStop, level.particles.size());
    }
}

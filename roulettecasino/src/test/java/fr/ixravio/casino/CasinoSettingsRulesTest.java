/*
 * Exercises the server-side settings and bet-rule edits, sent as a creative admin holding the
 * croupier hand and as a second player. The tests cover refusals, the per-player edit rate, copy
 * and paste between machines, exchange payouts and explosion protection. place puts a machine on
 * its own floor block and then hands the admin the croupier hand. edit sends one payload aimed at
 * a machine or, given null, at the whole world, then ticks once. All tests share one launch and
 * admin, so world settings changed in one test stay in force for the others.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;
import host.net.Network;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the settings edits rest on: who may edit, what each edit accepts, copy and paste, exchange payouts. */
class CasinoSettingsRulesTest {
    /**
     * Set once in start and shared by every test.
     */
    static Launch launch;
    static ServerPlayer admin;

    @BeforeAll
    static void start() {
        launch = Launcher.start("fabric").tick(1);
        admin = launch.player;
        // Creative mode is one of the conditions the admin's accepted edits rely on.
        admin.setCreative(true);
    }

    /** A machine placed by its item on a floor block at (x, -1, z), found from the block above. */
    static BlockEntity place(net.minecraft.world.item.Item item, int x, int z) {
        // A solid floor block under the placement spot; flag 3 updates neighbours and sends the
        // change to clients.
        launch.level().setBlock(new BlockPos(x, -1, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
        admin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        PlayerActions.useItemOn(admin, InteractionHand.MAIN_HAND, new BlockPos(x, -1, z), Direction.UP);
        // The croupier hand replaces the placed item, so the admin's later edits are made while
        // holding it.
        admin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CroupierHandItem.ITEM));
        // The machine is looked up from the cell above the floor, where using the item put it.
        return CasinoMachine.at(launch.level(), new BlockPos(x, 0, z));
    }

    static void edit(ServerPlayer player, BlockEntity machine, String action, String item, String result, int value, boolean flag) {
        // A null machine targets the world settings with position 0; otherwise the machine's
        // packed position picks it out.
        CasinoSettings.edit(player, new CasinoSettings.EditPayload(machine == null ? "world" : "machine",
                machine == null ? 0L : machine.getBlockPos().asLong(), action, item, result, value, flag));
        launch.tick(1); // one edit a tick stays under the 20 edits a game second each player may send
    }

    @Test
    void editsAreRefusedOutsideCreativeWithoutTheHandAndOutsideTheirTargets() {
        BlockEntity table = place(RouletteMod.TABLE_ITEM, 10, 0), card = place(RouletteMod.BLACKJACK_TABLE_ITEM, 10, 6);
        ServerPlayer guest = launch.server.joinPlayer("Guest");
        guest.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CroupierHandItem.ITEM));
        // Refused: the guest holds the hand but is in survival mode.
        edit(guest, table, "bet", "minecraft:gold_nugget", "", 0, true);
        guest.setCreative(true);
        guest.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Refused: the guest is now in creative mode but has an empty hand.
        edit(guest, table, "bet", "minecraft:gold_nugget", "", 0, true);
        // Nor the hand itself, an unknown item, a chance for a bias game, a bias for a chance game, protection on a machine.
        edit(admin, table, "bet", "roulettecasino:croupier_hand", "", 0, true);
        edit(admin, table, "bet", "minecraft:nothing", "", 0, true);
        edit(admin, card, "chance", "", "", 50, false);
        edit(admin, table, "bias", "", "", 50, false);
        edit(admin, table, "breakable", "", "", 0, false);
        // None of the refused edits changed either machine, and world protection stays off, with
        // breakable still true.
        assertEquals(CroupierSettings.EMPTY, CasinoSettings.settings(table));
        assertEquals(CroupierSettings.EMPTY, CasinoSettings.settings(card));
        assertTrue(CasinoSettings.breakable(launch.level()));
        // The same kind of edit is accepted when the game matches: a bias on the blackjack table
        // stores 50.
        edit(admin, card, "bias", "", "", 50, false);
        assertEquals(50, CasinoSettings.bias(card));

        // The bet rules: refused to a survival player (who is sent the rules back), the hand and a tagged bet change nothing.
        int sent = Network.sentToClient();
        guest.setCreative(false);
        guest.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CroupierHandItem.ITEM));
        CasinoBetRules.edit(guest, new CasinoBetRules.EditPayload(CasinoBetRules.BET, Identifier.parse("minecraft:gold_nugget")));
        // Exactly one packet went to the guest, the rules sent back after the refusal.
        assertEquals(sent + 1, Network.sentToClient());
        CasinoBetRules.edit(admin, new CasinoBetRules.EditPayload(CasinoBetRules.BET, Identifier.parse("roulettecasino:croupier_hand")));
        CasinoBetRules.edit(admin, new CasinoBetRules.EditPayload(CasinoBetRules.BET, Identifier.parse("minecraft:emerald")));
        assertEquals(0, CasinoBetRules.current().bets().size() + CasinoBetRules.current().notBets().size());

        // At most 20 edits a game second: of 25 renames in one tick, the 20th stands.
        while (launch.level().getGameTime() % 20 != 0) launch.tick(1);
        for (int i = 1; i <= 25; i++)
            CasinoSettings.edit(admin, new CasinoSettings.EditPayload("machine", table.getBlockPos().asLong(), "rename", "n" + i, "", 0, false));
        // Edits 21 to 25 were dropped, so the 20th name is the last one that took effect.
        assertEquals("n20", ((RouletteBlockEntity) table).machineIdentity().name());
        // A full second passes so the next test's edits start with a fresh allowance.
        launch.tick(20);
    }

    @Test
    void copyAndPasteCarryBetsEverywhereAndTheChanceOnlyToTheSameGame() {
        BlockEntity source = place(RouletteMod.TABLE_ITEM, 20, 0), same = place(RouletteMod.TABLE_ITEM, 20, 6);
        BlockEntity slots = place(RouletteMod.SLOT_MACHINE_ITEM, 26, 0);
        // A paste before any copy changes nothing and only sends the admin a message.
        edit(admin, same, "paste", "", "", 0, false);
        assertEquals(Component.translatable("message.roulettecasino.croupier_hand.nothing_to_paste"), admin.messages.getLast());
        edit(admin, source, "bet", "minecraft:gold_nugget", "", 0, true);
        edit(admin, source, "chance", "", "", 70, false);
        edit(admin, slots, "chance", "", "", 30, false);
        edit(admin, source, "copy", "", "", 0, false);
        var tag = admin.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The stored chance is -1, so the 70 the paste gives below is not carried in the item data
        // itself.
        assertEquals(-1, CroupierSettings.fromJson(tag.getString("IxraVioSettings").orElseThrow()).chance());
        edit(admin, same, "paste", "", "", 0, false);
        edit(admin, slots, "paste", "", "", 0, false);
        // The second roulette table takes the chance of 70 from the copy; the slot machine, a
        // different game, keeps its own 30, and both take the gold nugget bet.
        assertEquals(70, CasinoSettings.chance(same));
        assertEquals(List.of("minecraft:gold_nugget"), CasinoSettings.settings(same).bets());
        assertEquals(30, CasinoSettings.chance(slots));
        assertEquals(List.of("minecraft:gold_nugget"), CasinoSettings.settings(slots).bets());
        // A copy whose token the server no longer knows pastes the bets with the game's own chance.
        tag.putString("IxraVioCopyToken", "unknown");
        admin.getMainHandItem().set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        edit(admin, source, "paste", "", "", 0, false);
        // The source's own 70 is replaced as well: its chance falls back to -1.
        assertEquals(-1, CasinoSettings.settings(source).chance());
    }

    @Test
    void exchangesPayInTheirItemAndAMachineCanOverrideOrFollowTheCasino() {
        ItemStack stake = new ItemStack(Items.EMERALD).copyWithCount(3);
        var total = new CasinoExchange.Rule("minecraft:emerald", "minecraft:gold_block", 4, false);
        // Both rules turn emeralds into gold blocks at 4 each; the last flag picks profit mode
        // over total mode.
        var profit = new CasinoExchange.Rule("minecraft:emerald", "minecraft:gold_block", 4, true);
        // 3 staked at 2 to 1: 6 emeralds; in total mode 24 gold blocks; in profit mode the 3 back and 3 x 4 gold blocks.
        assertEquals("[6 minecraft:emerald]", CasinoExchange.payout(stake, 2, 1, 0, null, false).toString());
        assertEquals("[24 minecraft:gold_block]", CasinoExchange.payout(stake, 2, 1, 0, total, false).toString());
        assertEquals("[3 minecraft:emerald, 12 minecraft:gold_block]", CasinoExchange.payout(stake, 2, 1, 0, profit, false).toString());
        // 9 staked at 2 to 1 pays 18 emeralds, or 72 gold blocks in total mode, split into a full
        // stack of 64 and a stack of 8.
        assertEquals("[64 minecraft:gold_block, 8 minecraft:gold_block]",
                CasinoExchange.payout(new ItemStack(Items.EMERALD).copyWithCount(9), 2, 1, 0, total, false).toString());
        // A rate of 65 is refused as soon as the rule is built.
        assertThrows(IllegalArgumentException.class, () -> new CasinoExchange.Rule("minecraft:emerald", "minecraft:gold_block", 65, false));

        BlockEntity table = place(RouletteMod.TABLE_ITEM, 30, 0);
        edit(admin, null, "exchange", "minecraft:emerald", "minecraft:gold_block", 4, false);
        // The rule set casino-wide with a null machine applies to a table that has no rule of its
        // own.
        assertEquals(total, CasinoSettings.exchange(table, stake));
        // Back to normal on the machine: a 1:1 rule of its own hides the casino's; following the casino again drops it.
        edit(admin, table, "removeexchange", "minecraft:emerald", "", 0, false);
        // With its own rule removed, the table pays plain emeralds again: 3 at 2 to 1 gives 6.
        assertEquals("[6 minecraft:emerald]", CasinoExchange.payout(stake, 2, 1, 0, CasinoSettings.exchange(table, stake), false).toString());
        edit(admin, table, "inheritexchange", "minecraft:emerald", "", 0, false);
        assertEquals(total, CasinoSettings.exchange(table, stake));
        edit(admin, null, "clearexchanges", "", "", 0, false);
        // After the casino's rules are cleared, the table, which follows the casino again, has no
        // exchange at all.
        assertNull(CasinoSettings.exchange(table, stake));
    }

    @Test
    void anExplosionSparesAProtectedMachineAndBreaksAnUnprotectedOneIntoItsItem() {
        BlockEntity table = place(RouletteMod.TABLE_ITEM, 30, 0);
        BlockPos pos = table.getBlockPos();
        // World protection on: breakable is set to false for every machine.
        edit(admin, null, "breakable", "", "", 0, false);
        // A blast of power 4, one block off the anchor on both x and z.
        launch.level().explode(pos.getX() + 1, pos.getY(), pos.getZ() + 1, 4);
        // The very same block entity is still there, so the table was neither broken nor replaced.
        assertSame(table, launch.level().getBlockEntity(pos));
        edit(admin, null, "breakable", "", "", 0, true);
        launch.level().explode(pos.getX() + 1, pos.getY(), pos.getZ() + 1, 4);
        assertTrue(launch.level().getBlockState(pos).isAir());
        // All item entities within 4 blocks are gathered: the table must come back as exactly one
        // table item.
        List<ItemEntity> drops = launch.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(4));
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(RouletteMod.TABLE_ITEM));
    }
}

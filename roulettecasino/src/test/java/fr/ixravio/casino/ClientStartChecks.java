/*
 * Checks the client start that loader-specific subclasses run, each test starting a fresh client
 * for the loader that loader() names. Each menu type is opened directly to see which screen it
 * shows. The seat and guide renderers are looked up. A slot machine menu opened on the server is
 * followed through a spin and a reopen to confirm that client and server stay in step. Payloads go
 * both ways and must be received decoded equal. Each machine is placed and its client-side block
 * entity drawn. place and near lay a 9 x 9 oak floor and place a machine as a player would, for
 * the tests that need real blocks.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixravio.casino.platform.CasinoClientPlatform;
import fr.ixravio.casino.platform.Services;
import fr.ixravio.casinodeco.CasinoDecoMod;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;
import host.net.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

/** The client start, run by ClientStartFabricTest and ClientStartNeoForgeTest with their loader. */
abstract class ClientStartChecks {
    /**
     * The loader name handed to Launcher, which the subclass chooses.
     */
    abstract String loader();

    /**
     * Starts a new client on every call, so each test runs in its own launch.
     */
    Launch launch() { return Launcher.startClient(loader()); }

    @Test
    void everyMachineMenuShowsItsScreenAndTheSeatsAndGuideHaveTheirRenderers() {
        Launch launch = launch();
        Minecraft mc = launch.minecraft();
        // Baccarat shares the blackjack screen class.
        Map<MenuType<?>, Class<?>> screens = Map.of(RouletteMod.MENU, RouletteScreen.class,
                RouletteMod.BLACKJACK_MENU, BlackjackScreen.class, RouletteMod.BACCARAT_MENU, BlackjackScreen.class,
                RouletteMod.POKER_MENU, PokerScreen.class, RouletteMod.DERBY_MENU, DuckDerbyScreen.class,
                RouletteMod.SLOT_MENU, SlotMachineScreen.class, RouletteMod.WHEEL_MENU, FortuneWheelScreen.class,
                RouletteMod.PLINKO_MENU, PlinkoScreen.class);
        // Window ids count up from 201, one per menu type, so no two opened screens share an id.
        int id = 200;
        for (var entry : screens.entrySet()) {
            // Opening the screen on the client also sets the client's open menu, whose type is
            // checked next.
            MenuScreens.create(entry.getKey(), mc, ++id, Component.literal("machine"));
            assertInstanceOf(entry.getValue(), mc.screen, entry.getKey().toString());
            assertSame(entry.getKey(), launch.clientMenu().getType());
            // Closed client-side before the next entry, so each check sees only the menu it just
            // opened.
            mc.player.clientSideCloseContainer();
        }
        ServerLevel level = launch.level();
        // Both seat entities use a renderer that draws nothing.
        assertInstanceOf(NoopRenderer.class, mc.getEntityRenderDispatcher().getRenderer(RouletteMod.SEAT_ENTITY.create(level, null)));
        assertInstanceOf(NoopRenderer.class, mc.getEntityRenderDispatcher().getRenderer(CasinoDecoMod.SEAT.create(level, null)));
        assertInstanceOf(GuideSceneRenderer.class, launch.pictureRenderers().get(GuideSceneRenderer.State.class));
    }

    @Test
    void aMenuOpenedOnTheServerShowsItsScreenKeptInStep() {
        Launch launch = launch();
        ServerPlayer player = launch.player;
        // place leaves the hand empty, so the use below opens the machine rather than placing
        // another block.
        BlockPos pos = place(launch, RouletteMod.SLOT_MACHINE_ITEM, new BlockPos(0, 0, 3));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        SlotMachineMenu server = assertInstanceOf(SlotMachineMenu.class, player.containerMenu);
        // Five emeralds go into the server menu's slot 0; a tick later the client screen reflects
        // them and the play button becomes active.
        server.getSlot(0).set(new ItemStack(Items.EMERALD).copyWithCount(5));
        launch.tick(1);

        SlotMachineScreen screen = assertInstanceOf(SlotMachineScreen.class, launch.screen());
        // The first button among the screen's children is taken as the play button.
        Button play = (Button) screen.children().stream().filter(Button.class::isInstance).findFirst().orElseThrow();
        assertTrue(play.active);
        launch.press(play);
        SlotMachineBlockEntity machine = server.machine();
        assertTrue(machine.isSpinning());
        // The spin closes the machine's menus on the server, so the screen closes on the client.
        launch.tick(1);
        assertNull(launch.screen());

        // Waits up to 600 ticks for the spin to end before the machine is reopened.
        for (int i = 0; i < 600 && machine.isSpinning(); i++) launch.tick(1);
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        launch.tick(1);
        SlotMachineMenu reopened = assertInstanceOf(SlotMachineMenu.class, launch.clientMenu());
        // Each reel face on the reopened client menu matches the server's.
        for (int reel = 0; reel < SlotMachineGame.REELS; reel++)
            assertEquals(((SlotMachineMenu) player.containerMenu).face(reel), reopened.face(reel));
    }

    @Test
    void fivePayloadsReachTheirHandlersAsSent() {
        Launch launch = launch();
        Item emerald = Items.EMERALD;
        // Derby lobby state as JSON: five seconds left, three credits, no members.
        String lobby = "{\"enrolling\":true,\"seconds\":5,\"confirmed\":false,\"allowed\":true,\"legacy\":false,\"credits\":3,\"members\":[]}";
        List<CustomPacketPayload> toClient = List.of(new CasinoSettings.Payload("{\"kind\":\"none\"}"),
                new DerbyLobby.Payload(7, lobby),
                new CasinoBetRules.RulesPayload(List.of(BuiltInRegistries.ITEM.getKey(emerald)), List.of()));
        // Three payloads, each of a different type, are sent to the client. Network.lastReceived
        // keeps one payload per type, so each can be checked on its own.
        for (CustomPacketPayload payload : toClient) Services.PLATFORM.sendToPlayer(launch.player, payload);
        launch.sync();
        assertReceived(launch, toClient);
        // Lobby 7 now shows the five seconds from the JSON, and the rules payload has made
        // emeralds a bet item on the client.
        assertEquals(5, DerbyLobby.view(7).seconds());
        assertTrue(CasinoBetRules.current().betsInOrder().contains(emerald));

        List<CustomPacketPayload> toServer = List.of(new CasinoSettings.EditPayload("world", 5L, "none", "", "", 2, true, "d"),
                new CasinoBetRules.EditPayload(1, BuiltInRegistries.ITEM.getKey(emerald)));
        // The client side sends through the platform service loaded for the client, unlike the
        // server side's Services.PLATFORM.
        CasinoClientPlatform client = Services.load(CasinoClientPlatform.class);
        for (CustomPacketPayload payload : toServer) client.sendToServer(payload);
        launch.sync();
        assertReceived(launch, toServer); // with the sending player
    }

    /** Each payload reached its receiver decoded equal to what was sent, to or from the launch's player. */
    private static void assertReceived(Launch launch, List<CustomPacketPayload> sent) {
        for (CustomPacketPayload payload : sent) {
            // Looked up by payload type. Only the latest of each type is kept, which is why every
            // payload in a list has its own type.
            Network.Received received = Network.lastReceived(payload.type());
            assertEquals(payload, received.payload(), payload.type().toString());
            assertSame(launch.player, received.player());
        }
    }

    @Test
    void everyMachineDrawsOnTheClientWithItsBlockEntityRenderer() {
        Launch launch = launch();
        List<Item> machines = List.of(RouletteMod.TABLE_ITEM, RouletteMod.BLACKJACK_TABLE_ITEM, RouletteMod.POKER_TABLE_ITEM,
                RouletteMod.BACCARAT_TABLE_ITEM, RouletteMod.DUCK_DERBY_ITEM, RouletteMod.SLOT_MACHINE_ITEM,
                RouletteMod.FORTUNE_WHEEL_ITEM, RouletteMod.PLINKO_ITEM);
        List<BlockEntity> placed = new ArrayList<>();
        for (int i = 0; i < machines.size(); i++) {
            // Machines sit 20 blocks apart along x, from 20 to 160. Each 9 x 9 floor reaches only
            // 4 blocks out, so no two floors or searches overlap.
            BlockPos pos = place(launch, machines.get(i), new BlockPos(20 * i + 20, 0, 20));
            // The block entity may sit off pos, so the first non-null one within 4 blocks across
            // and 3 up is taken.
            placed.add(near(pos, 3).stream().map(launch.level()::getBlockEntity).filter(Objects::nonNull).findFirst().orElseThrow());
        }
        // One tick lets the server's block data reach the client before the client copies are
        // looked up.
        launch.tick(1);
        for (BlockEntity server : placed) {
            // The client's own copy, made from the blocks the server sent and loaded with the update tag.
            BlockEntity client = launch.clientBlockEntity(server.getBlockPos());
            assertNotSame(server, client);
            assertSame(server.getType(), client.getType());
            var drawn = launch.renderBlockEntity(client);
            assertNotNull(drawn, "no renderer for " + server.getType());
            // A renderer that draws must submit at least one node.
            assertFalse(drawn.nodes().isEmpty(), server.getType().toString());
        }
    }

    /** The positions within 4 blocks of pos horizontally and up to height blocks above it. */
    static List<BlockPos> near(BlockPos pos, int height) {
        // Builds a 9 x 9 layer for each height from 0 to height; with height 0 that is 81
        // positions at pos's own level.
        List<BlockPos> out = new ArrayList<>();
        for (int y = 0; y <= height; y++)
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) out.add(pos.offset(x, y, z));
        return out;
    }

    /** Places the item's block on an oak floor at pos, as the player does; returns pos. */
    static BlockPos place(Launch launch, Item item, BlockPos pos) {
        ServerPlayer player = launch.player;
        // The oak floor is laid one level below pos, and the item is used on that floor's top
        // face.
        for (BlockPos floor : near(pos.below(), 0)) launch.level().setBlockAndUpdate(floor, Blocks.OAK_PLANKS.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
        // The hand is emptied so later uses open the machine instead of placing again.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return pos;
    }
}

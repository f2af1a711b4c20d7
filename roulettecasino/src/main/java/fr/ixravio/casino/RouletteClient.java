/*
 * Client-side casino hooks: a use-item intercept that either opens the guide screen or requests
 * world settings, plus registrars that pair each casino menu type with a screen and each casino
 * block entity, and the seat entity, with a renderer.
 */
package fr.ixravio.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Client-only casino presentation (screens, renderers, item intercept, guide screen). */
public final class RouletteClient {
    /**
     * Holds only static hooks, so it cannot be instantiated from outside.
     */
    private RouletteClient() {}

    /**
     * Acts only on the client. The guide item opens CasinoGuideScreen. A croupier hand in creative
     * returns SUCCESS even when sneaking, consuming the use without sending a request. Anything
     * else returns PASS for normal handling.
     */
    static InteractionResult onUseItem(Player player, Level level, InteractionHand hand) {
        if (level.isClientSide() && player.getItemInHand(hand).is(RouletteMod.CASINO_GUIDE)) {
            Minecraft.getInstance().setScreenAndShow(new CasinoGuideScreen());
            return InteractionResult.SUCCESS;
        }
        if (level.isClientSide() && player.isCreative() && player.getItemInHand(hand).is(CroupierHandItem.ITEM)) {
            // Creative players request the world settings unless sneaking.
            if (!player.isShiftKeyDown()) CasinoSettingsClient.request("world", 0L);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Each menu type maps to its screen constructor; the baccarat menu reuses BlackjackScreen.
     */
    static void registerScreens(IxraVioClient.ScreenRegistrar screens) {
        screens.register(RouletteMod.MENU, RouletteScreen::new);
        screens.register(RouletteMod.BLACKJACK_MENU, BlackjackScreen::new);
        screens.register(RouletteMod.BACCARAT_MENU, BlackjackScreen::new);
        screens.register(RouletteMod.POKER_MENU, PokerScreen::new);
        screens.register(RouletteMod.DERBY_MENU, DuckDerbyScreen::new);
        screens.register(RouletteMod.SLOT_MENU, SlotMachineScreen::new);
        screens.register(RouletteMod.WHEEL_MENU, FortuneWheelScreen::new);
        screens.register(RouletteMod.PLINKO_MENU, PlinkoScreen::new);
    }

    /**
     * Same pairing for table renderers; the baccarat entity reuses BlackjackTableRenderer.
     */
    static void registerBlockEntityRenderers(IxraVioClient.BlockEntityRendererRegistrar renderers) {
        renderers.register(RouletteMod.TABLE_ENTITY, RouletteBetRenderer::new);
        renderers.register(RouletteMod.BLACKJACK_ENTITY, BlackjackTableRenderer::new);
        renderers.register(RouletteMod.BACCARAT_ENTITY, BlackjackTableRenderer::new);
        renderers.register(RouletteMod.POKER_ENTITY, PokerTableRenderer::new);
        renderers.register(RouletteMod.DERBY_ENTITY, DuckDerbyRenderer::new);
        renderers.register(RouletteMod.SLOT_ENTITY, SlotMachineRenderer::new);
        renderers.register(RouletteMod.WHEEL_ENTITY, FortuneWheelRenderer::new);
        renderers.register(RouletteMod.PLINKO_ENTITY, PlinkoRenderer::new);
    }

    static void registerEntityRenderers(IxraVioClient.EntityRendererRegistrar renderers) {
        // Seats are invisible and render nothing.
        renderers.register(RouletteMod.SEAT_ENTITY, NoopRenderer::new);
    }
}

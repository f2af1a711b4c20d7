package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;
import host.launch.Launcher;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** The casino guide book from the item, as a player reads it: pages, tabs, links, chips and 3-D scenes. */
class CasinoGuideBookTest {
    static final Launch launch = Launcher.startClient("fabric");
    /** The book fits the 640x360 window unscaled, so book pixel (x, y) is GUI pixel (128 + x, 68 + y). */
    static final int LEFT = 128, TOP = 68;

    static CasinoGuideScreen open() {
        launch.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RouletteMod.CASINO_GUIDE));
        launch.tick(1);
        assertEquals(InteractionResult.SUCCESS, launch.useItemOnClient(InteractionHand.MAIN_HAND));
        return assertInstanceOf(CasinoGuideScreen.class, launch.screen());
    }

    static String page() {
        String narration = launch.screen().getNarrationMessage().getString();
        return narration.substring(narration.lastIndexOf(" — ") + 3);
    }

    static Button button(String key) {
        return launch.screen().children().stream().map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals("guide.roulettecasino." + key)).findFirst().orElseThrow();
    }

    /** The scene states one frame submits, with the mouse away from the book. */
    static List<GuideSceneRenderer.State> scenes() {
        return launch.frame(0, 0).graphics().renderState().picturesInPicture().stream()
                .map(GuideSceneRenderer.State.class::cast).toList();
    }

    static Block shown() {
        return scenes().getFirst().blocks().getFirst().state().getBlock();
    }

    static boolean click(int bookX, int bookY, int button) {
        return launch.click(LEFT + bookX, TOP + bookY, button);
    }

    @Test
    void opensFromTheItemAndTurnsByButtonKeyWheelAndTab() {
        open();
        assertEquals("1 / 9", page());
        assertFalse(button("previous").visible);
        launch.press(button("next"));
        assertEquals("2 / 9", page());
        launch.screen().keyPressed(new KeyEvent(79));
        assertEquals("3 / 9", page());
        launch.frame(0, 0);
        // The wheel over the text turns; over the scene it zooms instead (tested below).
        launch.screen().mouseScrolled(LEFT + 90, TOP + 100, 0, -1);
        assertEquals("4 / 9", page());
        launch.press(button("plinko"));
        assertEquals("8 / 9", page());
        GuideSceneRenderer.State plinko = scenes().getFirst();
        assertTrue(plinko.blocks().stream().allMatch(p -> p.state().getBlock() == RouletteMod.PLINKO));
        assertEquals(9, plinko.blocks().size());
        // The picture-in-picture renderer draws the scene, its machine included.
        assertFalse(launch.frame(0, 0).pictures().nodes().isEmpty());
        launch.press(button("close"));
        assertNull(launch.screen());
    }

    @Test
    void followsAnItemLinkAndComesBack() {
        open();
        assertFalse(button("contents").visible);
        // Tabs and item links both record where they came from.
        launch.press(button("blackjack"));
        launch.frame(0, 0);
        // Only the primary button follows a link.
        assertFalse(click(93, 180, 1));
        assertEquals("2 / 9", page());
        assertTrue(click(93, 180, 0));
        assertEquals("9 / 9", page());
        launch.press(button("contents"));
        assertEquals("2 / 9", page());
        launch.press(button("contents"));
        assertEquals("1 / 9", page());
        assertFalse(button("contents").visible);
        // Backspace goes back too; an arrow turn clears the history.
        launch.press(button("blackjack"));
        launch.frame(0, 0);
        click(93, 180, 0);
        launch.screen().keyPressed(new KeyEvent(42));
        assertEquals("2 / 9", page());
        launch.frame(0, 0);
        click(93, 180, 0);
        launch.press(button("previous"));
        launch.screen().keyPressed(new KeyEvent(42));
        assertEquals("8 / 9", page());
    }

    @Test
    void chipsPickTheCroupierSceneAndScenesDragAndZoom() {
        open();
        launch.press(button("croupier"));
        assertEquals(RouletteMod.DEALER_STATION, shown());
        // Unpinned, the pager cycles every 60 ticks.
        launch.tick(60);
        assertEquals(RouletteMod.BLACKJACK_TABLE, shown());
        assertTrue(click(226 + 21 * 3 + 9, 23, 0));
        assertEquals(RouletteMod.POKER_TABLE, shown());
        launch.tick(130);
        assertEquals(RouletteMod.POKER_TABLE, shown());

        launch.press(button("roulette"));
        GuideSceneRenderer.State before = scenes().getFirst();
        var screen = launch.screen();
        MouseButtonEvent grab = new MouseButtonEvent(LEFT + 267, TOP + 100, 0);
        assertTrue(screen.mouseClicked(grab, false));
        assertTrue(screen.mouseDragged(grab, 10, 5));
        screen.mouseReleased(grab);
        GuideSceneRenderer.State after = scenes().getFirst();
        assertEquals(before.yaw() + 12, after.yaw(), 1e-3);
        assertEquals(before.pitch() + 3, after.pitch(), 1e-3);
        screen.mouseScrolled(LEFT + 267, TOP + 100, 0, 1);
        assertEquals("1 / 9", page());
        assertEquals(before.scale() * 1.12f, scenes().getFirst().scale(), 1e-3);
    }
}

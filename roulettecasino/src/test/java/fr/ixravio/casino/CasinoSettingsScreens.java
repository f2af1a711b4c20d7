package fr.ixravio.casino;

import host.launch.Launch;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;

/** What the settings and bet rules tests do as the admin: hold the croupier hand, place tables, click the panel. */
final class CasinoSettingsScreens {
    private CasinoSettingsScreens() {}

    /** The panel's own layout (396 x 262, centred in the window): tabs, catalogue grid, action rows. */
    static final int TAB_Y = 48, GRID_X = 158, GRID_Y = 111, ACTIONS = 222, BOTTOM = 244;

    static int tab(int n) { return 160 + n * 63; }

    static void hold(Launch launch, Item item) {
        CasinoTestKit.hold(launch.player, item);
        launch.tick(1);
    }

    /** A roulette table placed on (x, -1, z) with its block entity there; the parts reach to x + 1, z + 1. */
    static RouletteBlockEntity table(Launch launch, int x, int z) {
        hold(launch, RouletteMod.TABLE_ITEM);
        CasinoTestKit.useOn(launch.player, new BlockPos(x, -1, z), Direction.UP);
        return (RouletteBlockEntity) launch.level().getBlockEntity(new BlockPos(x, -1, z));
    }

    /** A left click at (x, y) of the settings panel, then a tick for the edit to reach the server and come back. */
    static void click(Launch launch, int x, int y) {
        var screen = launch.screen();
        launch.click(Math.round((screen.width - 396) / 2.0f) + x + 0.5, Math.round((screen.height - 262) / 2.0f) + y + 0.5, 0);
        launch.tick(1);
    }

    /** Types into the open tab's search box (the one after the machine list's). */
    static void search(Launch launch, String text) {
        ((EditBox) launch.screen().children().stream().filter(EditBox.class::isInstance).skip(1).findFirst().orElseThrow()).setValue(text);
    }
}

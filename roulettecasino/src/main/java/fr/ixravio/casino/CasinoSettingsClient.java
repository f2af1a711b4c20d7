/*
 * Holds, on the client, the settings view the server last sent, and sends settings edits back to
 * it. init hooks receive into CasinoSettings, request asks the server to open a view, and receive
 * stores that view and opens or updates a CasinoSettingsScreen. The static field current is shared
 * state: every send method does nothing unless a view is held and valid passes, and close clears
 * it.
 */
package fr.ixravio.casino;

import fr.ixravio.casino.platform.CasinoClientPlatform;
import fr.ixravio.casino.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CasinoSettingsClient {
    /**
     * Platform service used for every outgoing payload.
     */
    private static final CasinoClientPlatform PLATFORM = Services.load(CasinoClientPlatform.class);
    /**
     * Last view from the server, or null when none is open or after close.
     */
    private static CasinoSettings.View current;

    private CasinoSettingsClient() {
    }

    /**
     * receive is only reached through this hook, so views are ignored until init has run.
     */
    public static void init() {
        CasinoSettings.viewReceiver = CasinoSettingsClient::receive;
    }

    public static CasinoSettings.View view() {
        return current;
    }

    public static void request(String target, long position, String dimension) {
        // Players who fail the permission check send nothing.
        if (!CasinoSettings.allowed(Minecraft.getInstance().player)) {
            return;
        }
        // "open" asks the server to send a view for this target. The item and result fields are
        // left empty.
        PLATFORM.sendToServer(new CasinoSettings.EditPayload(target, position, "open", "", "", 0, false, dimension));
    }

    public static void request(String target, long position) {
        // Uses an empty dimension string.
        request(target, position, "");
    }

    public static void send(String operation, String item, String result, int value, boolean flag) {
        // Edits are addressed with the held view's target, position and dimension.
        if (current == null || !valid()) {
            return;
        }
        PLATFORM.sendToServer(new CasinoSettings.EditPayload(
                current.target(),
                current.position(),
                operation,
                item,
                result,
                value,
                flag,
                current.dimension()
        ));
    }

    public static void sendType(String type, String operation, int value, boolean enabled) {
        if (current == null || !valid()) {
            return;
        }
        // Addresses a type instead of the held target, using position 0 and the constructor
        // without a dimension.
        PLATFORM.sendToServer(new CasinoSettings.EditPayload(type, 0, operation, "", "", value, enabled));
    }

    public static void sendBet(int operation, Identifier item) {
        if (current == null || !valid()) {
            return;
        }
        PLATFORM.sendToServer(new CasinoBetRules.EditPayload(operation, item));
    }

    private static void receive(CasinoSettings.View view) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!CasinoSettings.allowed(minecraft.player)) {
            return;
        }
        // The settings screen currently shown, or null if another screen or none is open.
        CasinoSettingsScreen screen = minecraft.gui.screen() instanceof CasinoSettingsScreen shown ? shown : null;
        // A view without a machine list keeps the previously held list, or an empty one if nothing
        // is held.
        if (view.machines() == null) {
            view = view.withMachines(current != null ? current.machines() : java.util.List.of());
        }
        // A view that is not an open request only matters when a settings screen is shown and a
        // view is held. For the same target it replaces the view and refreshes the screen; for
        // another target only its machine list is merged in.
        if (!view.open()) {
            if (screen != null && current != null) {
                if (current.sameTarget(view)) {
                    current = view;
                    screen.refresh(view);
                } else {
                    current = current.withMachines(view.machines());
                    screen.machines(current);
                }
            }
            return;
        }
        // An open view always replaces the held one, reusing the shown screen or opening a new
        // one.
        current = view;
        if (screen != null) {
            screen.show(view);
        } else {
            minecraft.setScreenAndShow(new CasinoSettingsScreen(view));
        }
    }

    public static boolean hasCopy() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        // Reads the main hand if it holds the croupier item, otherwise the offhand, and looks for
        // an "IxraVioSettings" key in that stack's custom data.
        ItemStack hand = player.getMainHandItem().is(CroupierHandItem.ITEM)
                ? player.getMainHandItem()
                : player.getOffhandItem();
        return hand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("IxraVioSettings");
    }

    public static boolean valid() {
        Minecraft minecraft = Minecraft.getInstance();
        // Also false when there is no world loaded or the player fails the permission check.
        return current != null && CasinoSettings.allowed(minecraft.player) && minecraft.level != null;
    }

    public static void close() {
        // After this, send, sendType and sendBet do nothing until another open view arrives.
        current = null;
    }
}

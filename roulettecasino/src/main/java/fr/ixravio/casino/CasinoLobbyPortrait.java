/*
 * Lays out and paints the player cards of a derby lobby. Cards go in two columns, eight per page,
 * positioned by x() and y(). hovered() tests the mouse against one card, skin() resolves a
 * player's skin texture, and card() paints one member.
 */
package fr.ixravio.casino;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class CasinoLobbyPortrait {
    static final int CARDS_PER_PAGE = 8;

    private CasinoLobbyPortrait() {}

    /**
     * Example: card 3 sits in column 1 and row 1, so x is origin+299 and y is origin+100.
     */
    static int x(int origin, int card) {
        return origin + 240 + (card % 2) * 59;
    }

    static int y(int origin, int card) {
        return origin + 57 + (card / 2) * 43;
    }

    /**
     * Tests a 55×38 box that includes its left and top edges but not its right and bottom edges.
     */
    static boolean hovered(int x, int y, int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + 55 && mouseY >= y && mouseY < y + 38;
    }

    /**
     * Uses the default skin for the UUID when there is no connection or the player is not in the
     * client's player list.
     */
    static Identifier skin(Minecraft minecraft, UUID id) {
        ClientPacketListener connection = minecraft.getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        return (info == null ? DefaultPlayerSkin.get(id) : info.getSkin()).body().texturePath();
    }

    /**
     * Paints a border and an inner fill, both lighter when hovered. It then draws the 16-pixel
     * face and hat, and a colored stripe whose alpha is forced to full. Last comes the name,
     * fitted to 49 width and centered at x+27.
     */
    static void card(GuiGraphicsExtractor g, Minecraft minecraft, DerbyLobby.Member member,
            int x, int y, int playerColor, boolean hovered) {
        g.fill(x, y, x + 55, y + 38, hovered ? 0xFFB99A56 : 0xFF122F24);
        g.fill(x + 1, y + 1, x + 54, y + 37, hovered ? 0xFF335E45 : 0xFF28503B);
        Identifier skin = skin(minecraft, member.id());
        g.blit(RenderPipelines.GUI_TEXTURED, skin, x + 19, y + 4, 8.0F, 8.0F,
                16, 16, 8, 8, 64, 64);
        g.blit(RenderPipelines.GUI_TEXTURED, skin, x + 19, y + 4, 40.0F, 8.0F,
                16, 16, 8, 8, 64, 64);
        g.fill(x + 19, y + 21, x + 35, y + 23, 0xFF000000 | playerColor);
        CasinoText.fitted(g, minecraft.font, Component.literal(member.name()), x + 27, y + 27, 49,
                0xFFF3E7BF, false, CasinoText.Align.CENTER);
    }
}

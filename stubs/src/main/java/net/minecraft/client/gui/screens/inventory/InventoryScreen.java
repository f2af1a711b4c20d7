// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: only its entity preview helper.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {}

    /** Shows the entity in the box, turned toward the mouse (recorded, not drawn). */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int size,
            float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        g.drawn.add(new GuiGraphicsExtractor.Draw("entity", x0, y0, entity));
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.MerchantScreen: a villager's trades, one
// TradeOfferButton per offer (at most seven shown) in the trade area left of the trading slots, made anew when the
// offers the server sends arrive.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("minecraft", "textures/gui/container/villager.png");
    private ScrollableLayout tradeArea;
    private int shopItem = -1; // the trade chosen last
    private List<MerchantOffer> shown; // the offers the buttons were made for

    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 276, 166);
        inventoryLabelX = 107;
    }

    @Override
    protected void init() {
        super.init();
        tradeArea = new ScrollableLayout(leftPos + 5, topPos + 18, 88, 140);
        shown = menu.getOffers();
        // Only the first seven offers get a button, and nothing scrolls to the rest, unlike the
        // game's screen, whose scroll bar reaches every offer.
        for (int i = 0; i < Math.min(7, menu.getOffers().size()); i++) {
            int index = i;
            // Pressing a trade here only records its index, while the game's screen also sends the
            // choice to the server and moves the payment items into the trading slots.
            addRenderableWidget(new TradeOfferButton(leftPos + 5, topPos + 18 + 20 * i, menu.getOffers().get(i), b -> shopItem = index));
        }
    }

    @Override
    protected void containerTick() {
        if (menu.getOffers() != shown) rebuildWidgets();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g) {
        super.extractBackground(g);
        g.blit(GuiPipeline.TEXTURED, BACKGROUND, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, 512, 256);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g) {
        super.extractRenderState(g);
        extractContents(g);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        extractContents(g);
    }

    // The chosen trade's result beside the output slot.
    private void extractContents(GuiGraphicsExtractor g) {
        if (shopItem >= 0 && shopItem < menu.getOffers().size())
            g.item(menu.getOffers().get(shopItem).getResult(), leftPos + 250, topPos + 37);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g) {
        g.text(font, title, 49 + imageWidth / 2 - font.width(title) / 2, 6, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** One offer: its result on a plain 88x20 button. */
    class TradeOfferButton extends Button.Plain {
        private final MerchantOffer offer;

        TradeOfferButton(int x, int y, MerchantOffer offer, OnPress onPress) {
            super(x, y, 88, 20, Component.empty(), onPress, DEFAULT_NARRATION);
            this.offer = offer;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g) {
            super.extractContents(g);
            g.item(offer.getResult(), getX() + 68, getY() + 2);
        }
    }
}

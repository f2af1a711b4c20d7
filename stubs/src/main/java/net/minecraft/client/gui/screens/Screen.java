// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a titled screen with widgets. init adds the
// widgets, input events go to the child under the mouse or the focused child, and Escape closes the screen.
// Drawing comes in two forms (with or without the mouse arguments); both draw the same, neither calls the other.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public abstract class Screen implements GuiEventListener {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
        // Unlike the game's Screen, which leaves minecraft and font unset until init, this stub
        // fills both at construction, so they are already set before the screen is first shown.
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() { return title; }

    /** An item's tooltip lines: its name. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) { return List.of(stack.getHoverName()); }
    public Component getNarrationMessage() { return title; }

    /** Sizes the screen and (re)builds its widgets; the host calls it when the screen is shown or resized. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        children.remove(listener);
        renderables.remove(listener);
        if (focused == listener) setFocused(null);
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }

    public Optional<GuiEventListener> getChildAt(double x, double y) {
        for (GuiEventListener child : children()) if (child.isMouseOver(x, y)) return Optional.of(child);
        return Optional.empty();
    }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        GuiEventListener old = focused;
        focused = listener;
        if (old != null) old.setFocused(false);
        if (listener != null) listener.setFocused(true);
    }

    public void clearFocus() { setFocused(null); }

    public void tick() {}
    public void added() {}
    public void removed() {}
    public boolean isPauseScreen() { return true; }
    public boolean isInGameUi() { return false; }
    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreenAndShow(null); }

    // ---- drawing
    public void extractRenderState(GuiGraphicsExtractor g) { drawWidgets(g, g.mouseX(), g.mouseY(), g.deltaTracker().getGameTimeDeltaPartialTick(false)); }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) { drawWidgets(g, mouseX, mouseY, partialTick); }

    private void drawWidgets(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor g) { dim(g); }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) { dim(g); }

    private void dim(GuiGraphicsExtractor g) {
        // With no level loaded the game draws its menu backdrop, but this stub draws nothing then,
        // and in a world it lays one flat translucent fill where the game draws a gradient.
        if (minecraft.level != null) g.fill(0, 0, width, height, 0x80101010);
    }

    // ---- input
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Optional<GuiEventListener> child = getChildAt(event.x(), event.y());
        if (child.isPresent() && child.get().mouseClicked(event, doubleClick)) {
            if (children.contains(child.get())) setFocused(child.get()); // not when the click rebuilt the widgets
            if (event.button() == 0) dragging = true;
            return true;
        }
        // A click on nothing takes the focus away (a text field stops editing).
        clearFocus();
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging && focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return dragging && focused != null && focused.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        Optional<GuiEventListener> child = getChildAt(x, y);
        return child.isPresent() && child.get().mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Unlike the game's Screen, Tab and the arrow keys don't move the focus here: every key
        // other than Escape goes straight to the focused child, or is dropped when nothing has
        // focus.
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a widget that clicks (a UI sound) and runs its
// OnPress when clicked or when Enter / Space is pressed while focused. Its look comes from extractContents, in either of the two forms
// (with or without the mouse arguments); a subclass's own form is the one drawn.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public class Button extends AbstractWidget {
    @FunctionalInterface public interface OnPress { void onPress(Button button); }
    @FunctionalInterface public interface CreateNarration { Component createNarrationMessage(Supplier<Component> message); }
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;

    // Whether a class overrides the four-argument extractContents (then that form draws it).
    private static final ClassValue<Boolean> FOUR_ARGUMENT = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            for (Class<?> c = type; c != Button.class && c != Plain.class; c = c.getSuperclass()) {
                try {
                    c.getDeclaredMethod("extractContents", GuiGraphicsExtractor.class, int.class, int.class, float.class);
                    return true;
                } catch (NoSuchMethodException e) { /* look further up */ }
            }
            return false;
        }
    };

    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = narration;
    }

    public void onPress() { onPress.onPress(this); }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { press(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused() || !(event.isConfirmation() || event.key() == 44)) return false; // Enter or Space
        press();
        return true;
    }

    private void press() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        onPress();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (FOUR_ARGUMENT.get(getClass())) extractContents(g, mouseX, mouseY, partialTick);
        else extractContents(g);
    }

    protected void extractContents(GuiGraphicsExtractor g) { face(g); }

    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) { face(g); }

    // The plain look: a frame lit while hovered or focused, and the centred message.
    final void face(GuiGraphicsExtractor g) {
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, !active ? 0xFF2C2C2C : isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF6F6F6F : 0xFF3F3F3F);
        var font = Minecraft.getInstance().font;
        g.text(font, getMessage(), x + (width - font.width(getMessage())) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarration.createNarrationMessage(this::getMessage));
    }

    /** A button drawn by its own one-argument extractContents. */
    public static class Plain extends Button {
        protected Plain(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
            super(x, y, width, height, message, onPress, narration);
        }

        @Override protected void extractContents(GuiGraphicsExtractor g) { face(g); }
    }
}

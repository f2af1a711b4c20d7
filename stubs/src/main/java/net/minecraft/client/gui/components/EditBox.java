// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field with a cursor,
// a length limit, a hint shown while empty, and a responder told of every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean bordered = true, centered;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setCentered(boolean centered) { this.centered = centered; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setHint(Component hint) { this.hint = hint; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), maxLength);
    }

    public void setValue(String text) {
        String cut = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(cut, cut.length());
    }

    private void change(String text, int at) {
        boolean changed = !text.equals(value);
        value = text;
        cursor = Math.max(0, Math.min(at, value.length()));
        if (changed && responder != null) responder.accept(value);
    }

    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        change(value.substring(0, cursor) + text + value.substring(cursor), cursor + text.length());
    }

    private boolean editing() { return visible && active && isFocused(); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!editing() || !event.isAllowedChatCharacter()) return false;
        insert(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!editing()) return false;
        // Handles only one-character deletes and cursor moves; the game's box also selects with
        // Shift, moves by word and copies, cuts and pastes.
        switch (event.key()) {
            case 42 -> { if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1); } // Backspace
            case 76 -> { if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor); } // Delete
            case 80 -> cursor = Math.max(0, cursor - 1);
            case 79 -> cursor = Math.min(value.length(), cursor + 1);
            case 74 -> cursor = 0; // Home
            case 77 -> cursor = value.length(); // End
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The cursor goes to the character boundary nearest the click.
        int left = centered ? getX() + (width - font.width(value)) / 2 : getX() + (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value, (int) Math.round(event.x() - left + 3));
        cursor = shown.length();
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int left = bordered ? x + 4 : x, top = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, hint, centered ? x + (width - font.width(hint)) / 2 : left, top, textColor, false);
            return;
        }
        int textLeft = centered ? x + (width - font.width(value)) / 2 : left;
        // The whole value is drawn from the left edge with no scrolling, where the game scrolls
        // long text to keep the cursor in view.
        g.text(font, value, textLeft, top, textColor, true);
        if (isFocused()) {
            int at = textLeft + font.width(value.substring(0, cursor));
            // The cursor is drawn on every frame, without the blinking of the game's box.
            g.fill(at, top - 1, at + 1, top + 9, textColor);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(value));
    }
}

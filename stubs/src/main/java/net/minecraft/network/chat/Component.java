// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal or translatable text with style and siblings.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(new MutableComponent.Literal(text)); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }
    static MutableComponent empty() { return literal(""); }

    ComponentContents getContents();
    Style getStyle();
    /** The plain text of this component and its siblings. */
    String getString();
    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return new FormattedCharSequence() {
            @Override public String text() { return text; }
            @Override public String toString() { return text; }
        };
    }
}

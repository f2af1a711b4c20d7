// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: what one text component shows.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text: a literal's text, a translatable's key (there is no language file). */
    String text();
}

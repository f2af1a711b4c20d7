// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key and its arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) { this.key = key; this.args = args.clone(); }

    public String getKey() { return key; }
    /**
     * The plain text is the raw key, whereas the game resolves the key through the current
     * language.
     */
    @Override public String text() { return key; }
    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
}

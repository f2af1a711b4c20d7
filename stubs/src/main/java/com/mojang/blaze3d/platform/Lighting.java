// Stand-in for Minecraft's com.mojang.blaze3d.platform.Lighting: remembers the lighting set up last.
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry { ENTITY_IN_UI }

    private Entry current;

    public void setupFor(Entry entry) { this.current = entry; }

    public Entry current() { return current; }
}

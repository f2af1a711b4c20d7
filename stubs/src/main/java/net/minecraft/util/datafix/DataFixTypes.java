// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: which data fixes saved data goes through (none here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}

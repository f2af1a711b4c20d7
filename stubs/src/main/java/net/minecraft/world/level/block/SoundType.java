// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the sound set of a block (kept as a name; sounds are not played).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType METAL = new SoundType("metal");

    private final String name;
    private SoundType(String name) { this.name = name; }
    @Override public String toString() { return "SoundType{" + name + "}"; }
}

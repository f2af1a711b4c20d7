// Stand-in for Minecraft's net.minecraft.world.level.block.sounds.BlockSoundSet: a data-driven block sound set, named by key only.
package net.minecraft.world.level.block.sounds;

public final class BlockSoundSet {
    private BlockSoundSet() {}
}

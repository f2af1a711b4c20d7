/*
 * Gives casino blocks short names for five of the platform's BlockSoundSets keys.
 */
package fr.ixravio.casino;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.sounds.BlockSoundSet;
import net.minecraft.world.level.block.sounds.BlockSoundSets;

/** Names for the {@link BlockSoundSets} keys used by casino blocks. */
public final class CasinoBlockSounds {

    private CasinoBlockSounds() {}

    public static final ResourceKey<BlockSoundSet> GLASS = BlockSoundSets.GLASS;
    public static final ResourceKey<BlockSoundSet> LANTERN = BlockSoundSets.LANTERN;
    public static final ResourceKey<BlockSoundSet> METAL = BlockSoundSets.METAL;
    public static final ResourceKey<BlockSoundSet> STONE = BlockSoundSets.STONE;
    public static final ResourceKey<BlockSoundSet> WOOD = BlockSoundSets.WOOD;
}

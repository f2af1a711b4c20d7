// Stand-in for Minecraft's net.minecraft.world.level.block.sounds.BlockSoundSets: keys of the vanilla block sound sets the mod uses.
package net.minecraft.world.level.block.sounds;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BlockSoundSets {
    private static final ResourceKey<Registry<BlockSoundSet>> REGISTRY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "block_sound_set"));
    public static final ResourceKey<BlockSoundSet> GLASS = key("glass");
    public static final ResourceKey<BlockSoundSet> LANTERN = key("lantern");
    public static final ResourceKey<BlockSoundSet> METAL = key("metal");
    public static final ResourceKey<BlockSoundSet> STONE = key("stone");
    public static final ResourceKey<BlockSoundSet> WOOD = key("wood");

    private BlockSoundSets() {}

    private static ResourceKey<BlockSoundSet> key(String name) { return ResourceKey.create(REGISTRY, Identifier.fromNamespaceAndPath("minecraft", name)); }
}

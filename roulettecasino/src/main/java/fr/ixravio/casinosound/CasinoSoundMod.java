/*
 * Registers the speaker block, its block item and its block entity type as static fields under the
 * "casinosound" namespace, so they exist as soon as the class is loaded. It registers one sound
 * event per playlist track when init runs. The static fields depend on declaration order: the keys
 * come first, then the block, then the item and entity type that reference it. The level tick hook
 * periodically asks that level's station to drop speaker records that are no longer valid.
 */
package fr.ixravio.casinosound;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

public final class CasinoSoundMod {
    private CasinoSoundMod() {}

    /**
     * Builds ids in the mod's namespace; the block, item, block entity type and sound ids are all
     * made here.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("casinosound", path);
    }

    // The item is paired with its block under one id.
    private static final BlockItemId KEYS =
            BlockItemId.create(id("casino_speaker"), id("casino_speaker"));

    public static final SpeakerBlock SPEAKER = Registry.register(
            BuiltInRegistries.BLOCK,
            KEYS.block(),
            new SpeakerBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                    .strength(2.5f)
                    .noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(state -> state.getValue(SpeakerBlock.ON) ? 2 : 0)
                    .setId(KEYS.block())));
    public static final Item SPEAKER_ITEM = Registry.register(
            BuiltInRegistries.ITEM,
            KEYS.item(),
            new BlockItem(SPEAKER, new Item.Properties()
                    .useBlockDescriptionPrefix()
                    .setId(KEYS.item())));

    public static final BlockEntityType<SpeakerBlockEntity> SPEAKER_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("casino_speaker")),
            new BlockEntityType<>(SpeakerBlockEntity::new, Set.of(SPEAKER)));

    /**
     * Filled by init, index for index with MusicTimeline.IDS, so a track number from the timeline
     * selects its sound here; entries stay null until init has run.
     */
    public static final SoundEvent[] TRACKS = new SoundEvent[MusicTimeline.IDS.length];

    public static void init() {
        for (int i = 0; i < TRACKS.length; i++) {
            TRACKS[i] = Registry.register(BuiltInRegistries.SOUND_EVENT,
                    id(MusicTimeline.IDS[i]),
                    SoundEvent.createVariableRangeEvent(id(MusicTimeline.IDS[i])));
        }
    }

    public static void functionalBlocks(Consumer<ItemLike> out) {
        out.accept(SPEAKER_ITEM);
    }

    public static void onLevelTick(ServerLevel level) {
        // Prunes once every 100 game ticks, on ticks whose time is a multiple of 100.
        if (level.getGameTime() % 100L == 0L) {
            CasinoStation.get(level).pruneLoaded(level);
        }
    }
}

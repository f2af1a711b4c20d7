// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data, kept as encoded tags.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DimensionDataStorage {
    /** What is "on disk": one encoded tag per saved data id. */
    private final CompoundTag disk;
    private final Map<String, SavedData> loaded = new HashMap<>();
    private final Map<String, SavedDataType<?>> types = new HashMap<>();

    public DimensionDataStorage(CompoundTag disk) { this.disk = disk; }

    /** The loaded instance, else the one decoded from disk, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        String id = type.id().toString();
        SavedData data = loaded.get(id);
        if (data == null) {
            Tag saved = disk.get(id);
            data = saved == null ? null : type.codec().parse(NbtOps.INSTANCE, saved).result().orElse(null);
            if (data == null) data = type.constructor().get();
            loaded.put(id, data);
            types.put(id, type);
        }
        return (T) data;
    }

    /** Encodes every dirty data into the disk tag (returned, so a new storage can load it). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag save() {
        loaded.forEach((id, data) -> {
            if (!data.isDirty()) return;
            ((SavedDataType) types.get(id)).codec().encodeStart(NbtOps.INSTANCE, data).result().ifPresent(t -> disk.put(id, (Tag) t));
            data.setDirty(false);
        });
        return disk;
    }
}

// Stand-in for Minecraft's net.minecraft.core.Registry: an ordered id -> value store with holders and tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;                       // a "defaulted" registry answers misses with this entry
    private final Function<Identifier, List<Identifier>> builtInTags; // tags a newly registered id starts with
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();
    private final Map<TagKey<T>, List<Holder<T>>> tagged = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Function<Identifier, List<Identifier>> builtInTags) {
        this.key = key; this.defaultId = defaultId; this.builtInTags = builtInTags;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(ResourceKey.create(registry.key, id), value);
        return value;
    }

    /**
     * Entries start with the tags builtInTags gives their id, and this stub never freezes, whereas
     * a Minecraft registry refuses new entries once frozen and gets its tags only from loaded data
     * packs.
     */
    private void add(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        if (!entryKey.registry().equals(key.identifier()))
            throw new IllegalArgumentException("Key " + entryKey + " does not belong to registry " + key.identifier());
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + id);
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(id, holder);
        byValue.put(value, holder);
        byNumber.add(holder);
        if (builtInTags != null) for (Identifier tag : builtInTags.apply(id)) {
            TagKey<T> tagKey = TagKey.create(key, tag);
            holder.tags.add(tagKey);
            tagged.computeIfAbsent(tagKey, t -> new ArrayList<>()).add(holder);
        }
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public T getValue(Identifier id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        if (h == null && defaultId != null) h = byId.get(defaultId);
        return h == null ? null : h.value();
    }

    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? Optional.empty() : Optional.of(h.value());
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.key().identifier() : defaultId;
    }

    public int getId(T value) {
        Holder.Reference<T> h = byValue.get(value);
        if (h == null && defaultId != null) h = byId.get(defaultId);
        return h == null ? -1 : byNumber.indexOf(h);
    }

    public T byId(int id) {
        if (id >= 0 && id < byNumber.size()) return byNumber.get(id).value();
        return defaultId == null ? null : getValue(defaultId);
    }

    /** Host-internal: adds the entries with these ids to the tag, as a data pack's tag file does; unknown ids are skipped. */
    public void bindTag(TagKey<T> tag, Iterable<Identifier> ids) {
        // Tags only accumulate here: a second bind adds to the earlier members and nothing
        // unbinds, whereas Minecraft's tag reload replaces each entry's whole tag set.
        for (Identifier id : ids) {
            Holder.Reference<T> holder = byId.get(id);
            if (holder == null || !holder.tags.add(tag)) continue;
            tagged.computeIfAbsent(tag, t -> new ArrayList<>()).add(holder);
        }
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> members = tagged.get(tag);
        return members == null ? List.of() : List.copyOf(members);
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : new Holder.Reference<>(null, value);
    }

    @Override public Iterator<T> iterator() { return byNumber.stream().map(Holder.Reference::value).iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}

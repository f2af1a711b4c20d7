package fr.ixravio.casino;

import java.util.Map;
import java.util.WeakHashMap;

/** Dealer presets assigned to guide table previews. */
public final class GuideDealerPreview {
    public enum Preset {
        WORLD,
        BLACKJACK,
        POKER
    }

    /**
     * Weak keys, so marking a preview table does not keep it alive.
     */
    private static final Map<Object, Preset> TABLES = new WeakHashMap<>();

    private GuideDealerPreview() {
    }

    static void mark(Object table, Preset preset) {
        TABLES.put(table, preset);
    }

    public static Preset preset(Object table) {
        // Unmarked tables fall back to WORLD.
        return TABLES.getOrDefault(table, Preset.WORLD);
    }

    /** Identifies a dealer profile by dimension, position and preset. */
    public record ProfileKey(String dimension, long position, Preset preset) {
    }
}

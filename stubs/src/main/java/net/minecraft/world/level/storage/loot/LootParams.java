// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: what a block's loot sees when it drops.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;

public class LootParams {
    public static class Builder {
        private final Map<ContextKey<?>, Object> params = new HashMap<>();

        /** The stand-in's loot reads no level data, so the level is only accepted. */
        public Builder(ServerLevel level) {}

        public <T> Builder withParameter(ContextKey<T> key, T value) { params.put(key, value); return this; }
        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) { if (value != null) params.put(key, value); return this; }
        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(ContextKey<T> key) { return (T) params.get(key); }
    }
}

// Stand-in for Fabric's net.fabricmc.fabric.api.registry.FlammableBlockRegistry: burn and spread odds per block.
package net.fabricmc.fabric.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;

public final class FlammableBlockRegistry {
    private static final FlammableBlockRegistry DEFAULT = new FlammableBlockRegistry();
    private final Map<Block, Entry> entries = new ConcurrentHashMap<>();

    public record Entry(int burn, int spread) {}

    private FlammableBlockRegistry() {}

    public static FlammableBlockRegistry getDefaultInstance() { return DEFAULT; }

    public void add(Block block, int burn, int spread) { entries.put(block, new Entry(burn, spread)); }

    /** The odds of a block, or null (read by the host's report). */
    public Entry get(Block block) { return entries.get(block); }
}

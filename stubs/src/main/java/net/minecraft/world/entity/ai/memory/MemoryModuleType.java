// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: a named slot of a mob's memory.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public final class MemoryModuleType<T> {
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site");
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = new MemoryModuleType<>("potential_job_site");
    private final String name;
    private MemoryModuleType(String name) { this.name = name; }
    /**
     * Omits the namespace that the game's registry-key string includes.
     */
    @Override public String toString() { return name; }
}

// Stand-in for Fabric's net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents: one output event per tab key.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;

/**
 * Gives one lazily made output event per tab; this Output takes only items, while Fabric's also
 * takes stacks and placement before or after entries.
 */
public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new ConcurrentHashMap<>();

    private CreativeModeTabEvents() {}

    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, key -> new Event<>(listeners -> output -> {
            for (ModifyOutput listener : listeners) listener.modifyOutput(output);
        }));
    }

    @FunctionalInterface
    public interface ModifyOutput {
        void modifyOutput(Output output);
    }

    /** What a tab's contents are added to. */
    @FunctionalInterface
    public interface Output {
        void accept(ItemLike item);
    }
}

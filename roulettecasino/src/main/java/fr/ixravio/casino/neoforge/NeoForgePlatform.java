/*
 * NeoForge implementation of CasinoPlatform, which the common code calls to create menu types,
 * point-of-interest types and creative tabs and to send payloads to players. Each method wraps one
 * vanilla or NeoForge call. registerPoi is the only method that writes to a registry, and
 * creativeTab only builds the tab object without registering it.
 */
package fr.ixravio.casino.neoforge;

import com.google.common.collect.ImmutableSet;

import fr.ixravio.casino.platform.CasinoPlatform;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;

/** NeoForge backend for the shared casino implementation. */
public final class NeoForgePlatform implements CasinoPlatform {
    @Override public String loaderName() { return "NeoForge"; }

    @Override public <T extends AbstractContainerMenu> MenuType<T> menuType(MenuFactory<T> factory) {
        // An empty FeatureFlagSet means the menu type is not tied to any feature flag.
        // factory::create adapts the common factory to the vanilla constructor.
        return new MenuType<>(factory::create, FeatureFlagSet.of());
    }

    /**
     * Every block state of the block counts as this POI, because all possible states are copied
     * into the set. Registry.register writes straight into the built-in registry, so the call
     * depends on that registry still accepting entries.
     */
    @Override public PoiType registerPoi(Identifier id, int maxTickets, int validRange, Block block) {
        return Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, id,
                new PoiType(ImmutableSet.copyOf(block.getStateDefinition().getPossibleStates()), maxTickets, validRange));
    }

    @Override public CreativeModeTab creativeTab(Component title, Supplier<ItemStack> icon,
                                                 Consumer<Consumer<ItemLike>> items) {
        // The item callback runs each time the tab's contents are built. output::accept turns the
        // tab output into the Consumer<ItemLike> the common code fills.
        return CreativeModeTab.builder()
                .title(title)
                .icon(icon)
                .displayItems((parameters, output) -> items.accept(output::accept))
                .build();
    }

    /**
     * Both odds values are ignored, so blocks passed here get no flammability from this method.
     */
    @Override public void flammable(Block block, int igniteOdds, int burnOdds) {
        // No-op on NeoForge.
    }

    @Override public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}

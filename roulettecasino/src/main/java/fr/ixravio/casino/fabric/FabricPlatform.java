/*
 * Gives the Fabric implementation of the loader-neutral `CasinoPlatform` services. It builds menu
 * types, registers villager points of interest through the `PoiTypesInvoker` mixin, and builds
 * creative tabs. It also sends custom payloads to a player and marks blocks as flammable. Each
 * method delegates directly to the vanilla or Fabric API, with no state kept between calls.
 */
package fr.ixravio.casino.fabric;

import fr.ixravio.casino.mixin.PoiTypesInvoker;
import fr.ixravio.casino.platform.CasinoPlatform;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** [Fabric] Services propres au loader, côté Fabric. */
public final class FabricPlatform implements CasinoPlatform {

	@Override
	public String loaderName() {
		return "Fabric";
	}

	@Override
	public <T extends AbstractContainerMenu> MenuType<T> menuType(MenuFactory<T> factory) {
		// An empty feature flag set means the menu type needs no experimental feature to be
		// enabled.
		return new MenuType<>(factory::create, FeatureFlagSet.of());
	}

	@Override
	public PoiType registerPoi(Identifier id, int maxTickets, int validRange, Block block) {
		// Enregistrement via l'invoker mixin PoiTypesInvoker, tous les états du bloc compris.
		ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id);
		// Every possible state of the block counts as this point of interest. The returned
		// `Holder` is unwrapped to the registered `PoiType`.
		return PoiTypesInvoker.ixravio$register(
				key, Set.copyOf(block.getStateDefinition().getPossibleStates()), maxTickets, validRange).value();
	}

	@Override
	public CreativeModeTab creativeTab(Component title, Supplier<ItemStack> icon, Consumer<Consumer<ItemLike>> items) {
		return FabricCreativeModeTab.builder()
				.title(title)
				.icon(icon)
				.displayItems((parameters, output) -> items.accept(output::accept))
				.build();
	}

	@Override
	public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
		ServerPlayNetworking.send(player, payload);
	}

	@Override
	public void flammable(Block block, int igniteOdds, int burnOdds) {
		// Registers through Fabric's default flammable registry, so the odds apply wherever that
		// registry is consulted.
		FlammableBlockRegistry.getDefaultInstance().add(block, igniteOdds, burnOdds);
	}
}

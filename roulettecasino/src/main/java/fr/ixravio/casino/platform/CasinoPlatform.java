package fr.ixravio.casino.platform;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * Facade over the operations that differ between mod loaders.
 */
public interface CasinoPlatform {

    /** Lower-case loader name. */
    String loaderName();

    /**
     * Builds a {@link MenuType} for our container screens. Callers must not
     * depend on the concrete type.
     */
    <T extends AbstractContainerMenu> MenuType<T> menuType(MenuFactory<T> factory);

    /** Registers a POI. */
    PoiType registerPoi(Identifier id, int maxTickets, int validRange, Block block);

    /** Creates a creative tab holding the given contents. */
    CreativeModeTab creativeTab(Component title, Supplier<ItemStack> iconStack, Consumer<Consumer<ItemLike>> contents);

    /** Sends a typed payload to one player. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** Registers fire spread and flammability values for a block. */
    void flammable(Block block, int igniteOdds, int burnOdds);

    /**
     * Menu constructor shape shared by all loaders, so a menu class's (int, Inventory) constructor
     * can be passed to menuType as a method reference.
     */
    @FunctionalInterface
    interface MenuFactory<T extends AbstractContainerMenu> {
        /**
         * Receives the container id and the opening player's inventory; returns the menu instance
         * for that id.
         */
        T create(int syncId, Inventory inventory);
    }
}

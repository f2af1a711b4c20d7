// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the stand-in server; opens menus,
// keeps the open menu in sync each tick and closes it once it is no longer valid, picks up items it touches, and
// sends a merchant menu's offers to its client.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; closeContainer(); remove(RemovalReason.UNLOADED_WITH_PLAYER); } // host-internal: the player leaves

    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        host.net.Network.menuOpened(this, menu, provider.getDisplayName()); // the connected client shows it
        return OptionalInt.of(containerCounter);
    }

    // The offers of the merchant menu just opened go to the client's copy of it (a copy each, as the packet carries them).
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, boolean showProgressBar) {
        MerchantOffers sent = offers.copy();
        host.net.Network.queueToClient(new host.net.Network.GamePacket(this, "merchant_offers", mc -> {
            if (mc.player != null && mc.player.containerMenu instanceof MerchantMenu menu && menu.containerId == containerId) {
                menu.setOffers(sent);
                menu.setMerchantLevel(level);
                menu.setShowProgressBar(showProgressBar);
            }
        }));
    }

    @Override public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            host.net.Network.menuClosed(this, containerMenu); // the connected client closes it
        }
        containerMenu = inventoryMenu;
    }

    @Override public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        if (isAlive() && !isSpectator()) {
            AABB near = getBoundingBox();
            AABB reach = new AABB(near.minX - 1, near.minY - 0.5, near.minZ - 1, near.maxX + 1, near.maxY + 0.5, near.maxZ + 1);
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, reach)) item.playerTouch(this);
        }
    }
}

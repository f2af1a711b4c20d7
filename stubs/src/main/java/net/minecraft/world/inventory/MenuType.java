// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: makes the client copy of a menu from its id. The one
// vanilla type here is the villagers' trading menu.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<MerchantMenu> MERCHANT = Registry.register(BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("minecraft", "merchant"), new MenuType<>(MerchantMenu::new, FeatureFlagSet.of()));
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) { this.constructor = constructor; }

    public T create(int id, Inventory inventory) { return constructor.create(id, inventory); }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> { T create(int id, Inventory inventory); }
}

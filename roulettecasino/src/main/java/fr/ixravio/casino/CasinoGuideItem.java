package fr.ixravio.casino;

import net.minecraft.world.item.Item;

/**
 * The casino guide book. Using it opens the guide screen, which the client's item-use hook
 * ({@link RouletteClient#onUseItem}) does; the item itself only carries the identity.
 */
public final class CasinoGuideItem extends Item {
    public CasinoGuideItem(Item.Properties properties) {
        super(properties);
    }
}

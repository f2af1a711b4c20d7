package fr.ixravio.casino;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

/** A menu slot of the card tables and plinko; subclasses decide what it shows and accepts. */
public class CasinoSlot extends Slot {
    public CasinoSlot(Container container, int index, int x, int y) {
        super(container, index, x, y);
    }
}

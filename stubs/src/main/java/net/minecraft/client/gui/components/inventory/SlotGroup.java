// Stand-in for Minecraft's net.minecraft.client.gui.components.inventory.SlotGroup: the slots of one container, as a
// child of a container screen; it is under the mouse when one of its active slots is.
package net.minecraft.client.gui.components.inventory;

import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.inventory.Slot;

public final class SlotGroup implements GuiEventListener {
    private final List<Slot> slots;
    private final IntSupplier left, top; // the screen's window corner, read live

    public SlotGroup(List<Slot> slots, IntSupplier left, IntSupplier top) {
        this.slots = slots;
        this.left = left;
        this.top = top;
    }

    /** The active slot at this screen position, or null. */
    public Slot slotAt(double x, double y) {
        double sx = x - left.getAsInt(), sy = y - top.getAsInt();
        for (Slot slot : slots)
            if (slot.isActive() && sx >= slot.x - 1 && sx < slot.x + 17 && sy >= slot.y - 1 && sy < slot.y + 17) return slot;
        return null;
    }

    @Override public boolean isMouseOver(double x, double y) { return slotAt(x, y) != null; }
}

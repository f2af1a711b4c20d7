// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen over a menu.
// The window (imageWidth x imageHeight at leftPos, topPos) holds the menu's slots, grouped by container as SlotGroup
// children. Clicks on slots reach the menu through the game mode: PICKUP (QUICK_MOVE with Shift) with an empty
// cursor; with an item on the cursor, a press starts a drag that collects slots (quickCraftSlots) and ends as one
// PICKUP, or as a QUICK_CRAFT start / slot... / end sequence over two or more slots. A click outside the window with
// an item on the cursor throws it (slot -999).
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.inventory.SlotGroup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle = Component.translatable("container.inventory");
    protected int imageWidth, imageHeight;
    protected int leftPos, topPos;
    protected int titleLabelX = 8, titleLabelY = 6, inventoryLabelX = 8, inventoryLabelY;
    protected final Set<Slot> quickCraftSlots = new LinkedHashSet<>();
    protected Slot hoveredSlot;
    private final List<SlotGroup> slotGroups = new ArrayList<>();
    private boolean quickCrafting;
    private int quickCraftingButton;
    private Slot pressedSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        this(menu, inventory, title, 176, 166);
    }

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        updateScreenPositions();
    }

    /** Rebuilds the slot groups after leftPos / topPos changed. */
    protected void updateScreenPositions() {
        slotGroups.forEach(this::removeWidget);
        slotGroups.clear();
        Map<Container, List<Slot>> byContainer = new IdentityHashMap<>();
        List<List<Slot>> order = new ArrayList<>();
        for (Slot slot : menu.slots)
            byContainer.computeIfAbsent(slot.container, c -> { List<Slot> l = new ArrayList<>(); order.add(l); return l; }).add(slot);
        for (List<Slot> slots : order) slotGroups.add(addWidget(new SlotGroup(slots, () -> leftPos, () -> topPos)));
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {}

    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override public boolean isPauseScreen() { return false; }

    // ---- drawing (after the background): widgets, slots, labels (window-relative), the carried item, the slot
    // tooltip. Both forms draw the labels through the one-argument extractLabels.
    @Override
    public void extractRenderState(GuiGraphicsExtractor g) {
        super.extractRenderState(g);
        contents(g, g.mouseX(), g.mouseY());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        contents(g, mouseX, mouseY);
    }

    private void contents(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        hoveredSlot = slotAt(mouseX, mouseY);
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            g.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            g.itemDecorations(font, slot.getItem(), leftPos + slot.x, topPos + slot.y);
            if (quickCraftSlots.contains(slot)) g.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0x80FFFFFF);
        }
        if (hoveredSlot != null)
            g.fill(leftPos + hoveredSlot.x, topPos + hoveredSlot.y, leftPos + hoveredSlot.x + 16, topPos + hoveredSlot.y + 16, 0x80FFFFFF);
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        extractLabels(g);
        g.pose().popMatrix();
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            g.item(carried, mouseX - 8, mouseY - 8);
            g.itemDecorations(font, carried, mouseX - 8, mouseY - 8);
        } else if (hoveredSlot != null && hoveredSlot.hasItem()) {
            g.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g) { labels(g); }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) { labels(g); }

    private void labels(GuiGraphicsExtractor g) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    // ---- input
    /** The active slot under the mouse, when its group is the child there. */
    private Slot slotAt(double x, double y) {
        GuiEventListener child = getChildAt(x, y).orElse(null);
        return child instanceof SlotGroup group ? group.slotAt(x, y) : null;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY) {
        return mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = slotAt(event.x(), event.y());
        if (slot != null) {
            pressedSlot = slot;
            if (menu.getCarried().isEmpty()) {
                slotClicked(slot, slot.index, event.button(), event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            } else {
                quickCrafting = true;
                quickCraftingButton = event.button();
                quickCraftSlots.clear();
            }
            return true;
        }
        if (hasClickedOutside(event.x(), event.y())) {
            if (!menu.getCarried().isEmpty()) slotClicked(null, -999, event.button(), ContainerInput.PICKUP);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (super.mouseDragged(event, dx, dy)) return true;
        if (!quickCrafting) return false;
        Slot slot = slotAt(event.x(), event.y());
        ItemStack carried = menu.getCarried();
        // The menu is asked before the slot joins, so it sees the slots gathered so far.
        if (slot != null && !carried.isEmpty() && !quickCraftSlots.contains(slot) && quickCraftSlots.size() < carried.getCount()
                && slot.mayPlace(carried) && (!slot.hasItem() || ItemStack.isSameItemSameComponents(slot.getItem(), carried))
                && menu.canDragTo(slot))
            quickCraftSlots.add(slot);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (super.mouseReleased(event)) return true;
        if (!quickCrafting) return false;
        quickCrafting = false;
        int type = quickCraftingButton;
        if (quickCraftSlots.size() > 1) {
            slotClicked(null, -999, quickcraftMask(0, type), ContainerInput.QUICK_CRAFT);
            for (Slot slot : List.copyOf(quickCraftSlots)) slotClicked(slot, slot.index, quickcraftMask(1, type), ContainerInput.QUICK_CRAFT);
            slotClicked(null, -999, quickcraftMask(2, type), ContainerInput.QUICK_CRAFT);
        } else if (pressedSlot != null) {
            slotClicked(pressedSlot, pressedSlot.index, quickCraftingButton, ContainerInput.PICKUP);
        }
        quickCraftSlots.clear();
        pressedSlot = null;
        return true;
    }

    // Drag clicks carry their stage (0 start, 1 slot, 2 end) in bits 0-1 and the drag kind in bits 2-3.
    private static int quickcraftMask(int header, int type) { return header & 3 | (type & 3) << 2; }

    /** Sends a click on a slot (or on nothing, id -999) to the menu. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) slotId = slot.index;
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, input, minecraft.player);
        else if (minecraft.player != null) menu.clicked(slotId, button, input, minecraft.player);
    }
}

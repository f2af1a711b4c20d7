// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: inventory, hands, open menu and messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    public final List<Component> messages = new ArrayList<>(); // host-internal: messages shown to this player
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    /**
     * Merges from slot 0 upward and never into the off hand, whereas Minecraft tries the selected
     * hotbar slot and then the off hand before the rest.
     */
    public AbstractContainerMenu containerMenu;
    private boolean creative;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide(), this);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    public Inventory getInventory() { return inventory; }
    public void sendOverlayMessage(Component message) { messages.add(message); }
    public boolean isCreative() { return creative; }
    public void setCreative(boolean creative) { this.creative = creative; } // host-internal: the game mode
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * This is fixed at 1.62, whereas in Minecraft the eye height drops when the player crouches or
     * swims.
     */
    @Override protected float getEyeHeight() { return 1.62F; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    // Within reach when the eyes are closer than 4.5 blocks (plus margin) to the block's cube.
    public boolean isWithinBlockInteractionRange(BlockPos pos, double margin) {
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, eye.x - (pos.getX() + 1)), 0);
        double dy = Math.max(Math.max(pos.getY() - eye.y, eye.y - (pos.getY() + 1)), 0);
        double dz = Math.max(Math.max(pos.getZ() - eye.z, eye.z - (pos.getZ() + 1)), 0);
        // The reach is fixed at 4.5 here, whereas Minecraft reads the player's block interaction
        // range attribute, which is larger in creative.
        double reach = 4.5 + margin;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    public boolean canInteractWithBlock(BlockPos pos, double margin) { return isWithinBlockInteractionRange(pos, margin); }

    // On the server, a riding player who sneaks gets off.
    @Override public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    // A player uses an entity (right click): the loaders' hook first; on PASS the entity's own interaction.
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        InteractionResult hooked = host.launch.GameHooks.useEntity(this, level(), hand, entity);
        // Minecraft also tries the held item's interactLivingEntity on a living target when the
        // entity's own interaction does not consume the action.
        return hooked != InteractionResult.PASS ? hooked : entity.interact(this, hand);
    }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }

    // Throws the stack in front of the player, as an item only the world can hand back after 40 ticks.
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        // Both throwRandomly and prediction are ignored here, whereas Minecraft throws the item in
        // a random direction when throwRandomly is set.
        if (stack.isEmpty() || !(level() instanceof ServerLevel server)) return null;
        Vec3 eye = getEyePosition();
        ItemEntity item = new ItemEntity(server, eye.x, eye.y - 0.3, eye.z, stack);
        item.setPickUpDelay(40);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        server.addFreshEntity(item);
        return item;
    }
}

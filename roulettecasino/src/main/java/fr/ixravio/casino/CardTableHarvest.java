package fr.ixravio.casino;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

// Carries a dealer table's appearance over to its drop, either from the block
// entity in the loot context or from the break a player made this tick.
final class CardTableHarvest {
    /** Where and when a player broke a table, and the appearance it had. */
    private record BrokenCell(BlockPos pos, long tick, DealerAppearance appearance) { }

    /** The last table each player broke that had an appearance to keep. */
    private final Map<Player, BrokenCell> actors = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A creative break, a missing anchor or an anchor holding no dealer table leaves nothing
     * recorded, and an empty appearance is never kept.
     */
    void remember(Level level, Player player, BlockPos clicked, BlockPos anchor) {
        // Only the latest break matters: the one this loot context harvests.
        actors.remove(player);
        if (anchor == null || player.isCreative()
                || !(level.getBlockEntity(anchor) instanceof CasinoDealerTable table)) {
            return;
        }
        var appearance = table.dealerAppearance();
        if (!appearance.isEmpty()) {
            actors.put(player, new BrokenCell(clicked.immutable(), level.getGameTime(), appearance));
        }
    }

    void copyAppearance(LootParams.Builder params, ItemStack drop) {
        // A block entity still in the loot context is read directly, and the player's recorded
        // break is left in place.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof CasinoDealerTable table) {
            table.dealerAppearance().putOn(drop);
            return;
        }
        if (!(params.getOptionalParameter(LootContextParams.THIS_ENTITY) instanceof Player player)) {
            return;
        }
        // Removed whether or not it matches, so a record serves at most one drop.
        BrokenCell recorded = actors.remove(player);
        Vec3 origin = params.getOptionalParameter(LootContextParams.ORIGIN);
        // The record counts only for this same game tick and the clicked block, not the anchor, at
        // the drop's origin.
        if (recorded != null && origin != null
                && recorded.tick() == player.level().getGameTime()
                && recorded.pos().equals(BlockPos.containing(origin))) {
            recorded.appearance().putOn(drop);
        }
    }
}

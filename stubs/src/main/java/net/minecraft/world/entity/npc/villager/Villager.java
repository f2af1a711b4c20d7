// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: profession, pockets, point-of-interest
// memories and trade offers (updateTrades reads the profession's trade set for the villager's level from the data files).
package net.minecraft.world.entity.npc.villager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.Level;

public class Villager extends Mob {
    public static final Map<MemoryModuleType<GlobalPos>, BiPredicate<Villager, Holder<PoiType>>> POI_MEMORIES = Map.of(
            MemoryModuleType.JOB_SITE, (v, poi) -> v.getVillagerData().profession().value().heldJobSite().test(poi),
            MemoryModuleType.POTENTIAL_JOB_SITE, (v, poi) -> v.getVillagerData().profession().value().acquirableJobSite().test(poi));

    private final SimpleContainer inventory = new SimpleContainer(8);
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private VillagerData data = new VillagerData(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(VillagerProfession.NONE_PROFESSION), 1);
    private MerchantOffers offers;
    private Player tradingPlayer;

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return data; }
    public void setVillagerData(VillagerData data) { this.data = data; }
    public SimpleContainer getInventory() { return inventory; }
    public void releasePoi(MemoryModuleType<GlobalPos> memory) { memories.remove(memory); }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) updateTrades(server);
        }
        return offers;
    }
    // The trades of the profession's trade set for the villager's level, as the data files define them.
    protected void updateTrades(ServerLevel level) {
        ResourceKey<TradeSet> key = data.profession().value().tradeSetsByLevel().get(data.level());
        TradeSet set = key == null ? null : TradeSet.load(key);
        if (set != null) offers.addAll(set.offers(level.getRandom()));
    }

    public boolean isTrading() { return tradingPlayer != null; }
    public void startTrading(Player player) { tradingPlayer = player; }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isAlive() || isTrading()) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (getOffers().isEmpty()) return InteractionResult.CONSUME;
        startTrading(player);
        return InteractionResult.SUCCESS_SERVER;
    }

    // Trading lasts while the trader is near, alive and has a screen open (the stand-in opens none of its own).
    @Override public void tick() {
        super.tick();
        if (tradingPlayer != null && (!tradingPlayer.isAlive() || tradingPlayer.distanceToSqr(this) > 256
                || tradingPlayer.containerMenu == tradingPlayer.inventoryMenu)) tradingPlayer = null;
    }
}

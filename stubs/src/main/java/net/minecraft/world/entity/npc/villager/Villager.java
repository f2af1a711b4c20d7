// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: profession, pockets, point-of-interest
// memories and trade offers (updateTrades reads the profession's trade set for the villager's level from the data files);
// trading opens the merchant menu, named after the profession, and sends the offers to the trading player's client.
package net.minecraft.world.entity.npc.villager;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.BiPredicate;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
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

    /**
     * On the client this caches an empty list, while the game's getOffers throws there.
     */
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
    public Player getTradingPlayer() { return tradingPlayer; }

    /**
     * Skips the game's per-player price changes, from reputation and effects such as Hero of the
     * Village, that run before the menu opens.
     */
    public void startTrading(Player player) {
        tradingPlayer = player;
        OptionalInt id = player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() { return getName(); }
            @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player p) {
                return new MerchantMenu(containerId, inventory, Villager.this);
            }
        });
        if (id.isPresent() && player instanceof ServerPlayer trader && !getOffers().isEmpty())
            trader.sendMerchantOffers(id.getAsInt(), getOffers(), data.level(), true);
    }

    @Override public Component getName() {
        return data.profession().is(VillagerProfession.NONE) ? super.getName() : data.profession().value().name();
    }

    /**
     * Skips the game's checks for sneaking, sleeping and baby villagers, and the head shake and
     * statistic when no trades exist.
     */
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isAlive() || isTrading()) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (getOffers().isEmpty()) return InteractionResult.CONSUME;
        startTrading(player);
        return InteractionResult.SUCCESS_SERVER;
    }

    // Trading lasts while the trader is near, alive and has a screen open.
    @Override public void tick() {
        super.tick();
        if (tradingPlayer != null && (!tradingPlayer.isAlive() || tradingPlayer.distanceToSqr(this) > 256
                || tradingPlayer.containerMenu == tradingPlayer.inventoryMenu)) tradingPlayer = null;
    }
}

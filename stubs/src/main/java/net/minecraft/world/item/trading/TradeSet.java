// Stand-in for Minecraft's net.minecraft.world.item.trading.TradeSet: a set of villager trades read from the data files
// data/<ns>/trade_set/<path>.json ("trades": a villager trade id or a list of them, "amount" drawn) and
// data/<ns>/villager_trade/<path>.json ("wants" {id, count}, "gives" {id, count}, "max_uses" 4, "xp" 1,
// "reputation_discount" 0 by default). Number providers are plain numbers here.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.launch.DataFiles;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class TradeSet {
    private record Trade(ItemCost wants, JsonObject gives, int maxUses, int xp, float discount) {
        MerchantOffer offer() { return new MerchantOffer(wants, DataFiles.stack(gives), maxUses, xp, discount); }
    }

    private final List<Trade> trades;
    private final int amount;

    private TradeSet(List<Trade> trades, int amount) { this.trades = trades; this.amount = amount; }

    /** Host-internal: the trade set the data files define under this key, or null when none ships. */
    public static TradeSet load(ResourceKey<TradeSet> key) {
        JsonObject json = DataFiles.read("trade_set", key.identifier());
        if (json == null) return null;
        JsonElement listed = json.get("trades");
        List<Trade> trades = new ArrayList<>();
        for (JsonElement id : listed.isJsonArray() ? listed.getAsJsonArray().asList() : List.of(listed))
            trades.add(trade(Identifier.parse(id.getAsString())));
        return new TradeSet(trades, json.get("amount").getAsInt());
    }

    private static Trade trade(Identifier id) {
        JsonObject json = DataFiles.read("villager_trade", id);
        if (json == null) throw new IllegalStateException("Unknown villager trade " + id);
        JsonObject wants = json.getAsJsonObject("wants");
        ItemCost cost = new ItemCost(DataFiles.item(wants.get("id").getAsString()), DataFiles.intOr(wants, "count", 1));
        float discount = json.has("reputation_discount") ? json.get("reputation_discount").getAsFloat() : 0.0F;
        return new Trade(cost, json.getAsJsonObject("gives"), DataFiles.intOr(json, "max_uses", 4),
                DataFiles.intOr(json, "xp", 1), discount);
    }

    /** Host-internal: "amount" different trades of the set drawn at random, as new offers. */
    public List<MerchantOffer> offers(RandomSource random) {
        List<Trade> pool = new ArrayList<>(trades);
        List<MerchantOffer> offers = new ArrayList<>();
        while (offers.size() < amount && !pool.isEmpty()) offers.add(pool.remove(random.nextInt(pool.size())).offer());
        return offers;
    }
}

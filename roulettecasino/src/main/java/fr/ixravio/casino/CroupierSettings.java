package fr.ixravio.casino;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Croupier settings: accepted and refused bet items, whether only listed items are accepted, win
 * chance, exchange rules and blackjack bias. A chance of -1 and a bias of {@link #INHERIT} mean the
 * game's default.
 *
 * <p>Encoded as a single JSON string.
 */
public record CroupierSettings(
	List<String> bets,
	List<String> notBets,
	boolean onlyListed,
	int chance,
	List<CasinoExchange.Rule> exchanges,
	int bias
) {
	/** Bias value meaning "the game's default". */
	public static final int INHERIT = Integer.MIN_VALUE;

	public static final CroupierSettings EMPTY =
		new CroupierSettings(List.of(), List.of(), false, -1, List.of(), INHERIT);

	/** Bounds enforced on every settings value. */
	public static final int MAX_ITEMS = 512;

	public static final int MAX_EXCHANGES = 1024;

	/** Hard cap on the encoded settings. */
	public static final int MAX_JSON = 240_000;

	/** Tighter cap on the encoded settings of a machine. */
	public static final int MAX_MACHINE_JSON = 60_000;

	// Stored as a JSON string; invalid text decodes to an error result.
	public static final Codec<CroupierSettings> CODEC =
		Codec.STRING.comapFlatMap(text -> {
			try {
				return DataResult.success(fromJson(text));
			} catch (RuntimeException failure) {
				return DataResult.error(() -> "Invalid croupier settings: " + failure.getMessage());
			}
		}, CroupierSettings::toJson);

	/** Canonical constructor: removes duplicates and rejects any invalid or oversized value. */
	public CroupierSettings {
		// LinkedHashSet drops duplicates while keeping first-seen order, so [a, b, a] becomes [a,
		// b]. List.copyOf also makes the list immutable and rejects null elements.
		bets = List.copyOf(new LinkedHashSet<>(bets));
		notBets = List.copyOf(new LinkedHashSet<>(notBets));
		exchanges = List.copyOf(exchanges);
		// These size limits apply after duplicates have been removed.
		if (bets.size() > MAX_ITEMS || notBets.size() > MAX_ITEMS
			|| exchanges.size() > MAX_EXCHANGES) {
			throw new IllegalArgumentException("settings bounds");
		}
		// chance must be -1 (default) or 0 to 100. bias must be INHERIT or -100 to 100.
		if (chance < -1 || chance > 100 || bias != INHERIT && (bias < -100 || bias > 100)) {
			throw new IllegalArgumentException("settings bounds");
		}
		for (String id : bets) {
			requireId(id);
		}
		for (String id : notBets) {
			requireId(id);
		}
		// An item may not be both accepted and refused.
		if (!Collections.disjoint(bets, notBets)) {
			throw new IllegalArgumentException("contradictory item rules");
		}

		Set<String> keys = new HashSet<>();
		for (CasinoExchange.Rule rule : exchanges) {
			// The stake is the key of a rule, so two rules for the same stake are rejected.
			// withExchange replaces a rule instead of adding a second one.
			if (!keys.add(rule.stake())) {
				throw new IllegalArgumentException("duplicate exchange");
			}
		}
		// This check uses the estimate, not the real JSON. fitsMachine applies the same estimate
		// with the tighter cap, which the constructor does not enforce.
		if (encodedBound(bets, notBets, exchanges) > MAX_JSON) {
			throw new IllegalArgumentException("settings too large");
		}
	}

	/** Settings with the default blackjack bias. */
	public CroupierSettings(
		List<String> bets, List<String> notBets, boolean onlyListed, int chance,
		List<CasinoExchange.Rule> exchanges) {
		this(bets, notBets, onlyListed, chance, exchanges, INHERIT);
	}

	/** Estimated upper bound on the length of the JSON written by {@link #toJson()}. */
	private static int encodedBound(
		List<String> bets, List<String> notBets, List<CasinoExchange.Rule> exchanges) {
		// The base of 160 covers the fixed keys and numbers. Each id adds its length plus 3 for
		// quotes and comma, and each exchange adds 70 plus its two strings. Two 16-character bets
		// and one rule with 16-character stake and item give 160 + 2 * 19 + 102 = 300.
		int bound = 160;
		for (String bet : bets) {
			bound += bet.length() + 3;
		}
		for (String bet : notBets) {
			bound += bet.length() + 3;
		}
		for (CasinoExchange.Rule rule : exchanges) {
			bound += rule.stake().length() + rule.item().length() + 70;
		}
		return bound;
	}

	/** Whether these settings fit under the machine limit. */
	public boolean fitsMachine() {
		return encodedBound(bets, notBets, exchanges) <= MAX_MACHINE_JSON;
	}

	/** Rejects anything that is not a valid identifier of at most 256 characters. */
	public static void requireId(String id) {
		// Null, longer than 256 characters or not parsable as an identifier are all refused.
		if (id == null || id.length() > 256 || Identifier.tryParse(id) == null) {
			throw new IllegalArgumentException("item identifier");
		}
	}

	/** Removes any rule for the item, so it falls back to the default. */
	public CroupierSettings inheritBet(String id) {
		List<String> yes = new ArrayList<>(bets);
		List<String> no = new ArrayList<>(notBets);
		// One remove per list is enough, because the constructor already removed duplicates.
		yes.remove(id);
		no.remove(id);
		return new CroupierSettings(yes, no, onlyListed, chance, exchanges, bias);
	}

	public CroupierSettings withBet(String id, boolean enabled) {
		requireId(id);
		List<String> yes = new ArrayList<>(bets);
		List<String> no = new ArrayList<>(notBets);
		yes.remove(id);
		no.remove(id);
		(enabled ? yes : no).add(id);
		return new CroupierSettings(yes, no, onlyListed, chance, exchanges, bias);
	}

	public CroupierSettings withOnly(boolean only) {
		return new CroupierSettings(bets, notBets, only, chance, exchanges, bias);
	}

	public CroupierSettings withChance(int percent) {
		return new CroupierSettings(bets, notBets, onlyListed, percent, exchanges, bias);
	}

	public CroupierSettings withBias(int value) {
		return new CroupierSettings(bets, notBets, onlyListed, chance, exchanges, value);
	}

	public CroupierSettings withExchange(CasinoExchange.Rule rule) {
		List<CasinoExchange.Rule> list = new ArrayList<>(exchanges);
		// Any rule for the same stake is replaced, which keeps stakes unique.
		list.removeIf(r -> r.stake().equals(rule.stake()));
		list.add(rule);
		return new CroupierSettings(bets, notBets, onlyListed, chance, list, bias);
	}

	public CroupierSettings withoutExchange(String id) {
		return new CroupierSettings(bets, notBets, onlyListed, chance,
			exchanges.stream().filter(r -> !r.stake().equals(id)).toList(), bias);
	}

	/** Copy without any exchange rule. */
	public CroupierSettings withoutExchanges() {
		return new CroupierSettings(bets, notBets, onlyListed, chance, List.of(), bias);
	}

	/** Copy without the win chance and the blackjack bias. */
	public CroupierSettings publicView() {
		return new CroupierSettings(bets, notBets, onlyListed, -1, exchanges, INHERIT);
	}

	public String toJson() {
		JsonObject json = new JsonObject();
		JsonArray yes = new JsonArray();
		JsonArray no = new JsonArray();
		JsonArray rules = new JsonArray();
		bets.forEach(yes::add);
		notBets.forEach(no::add);
		json.add("bets", yes);
		json.add("not_bets", no);
		json.addProperty("only_listed", onlyListed);
		// A chance of -1 is omitted, and fromJson reads it back as -1.
		if (chance >= 0) {
			json.addProperty("win_chance", chance);
		}
		if (bias != INHERIT) {
			json.addProperty("blackjack_bias", bias);
		}
		for (CasinoExchange.Rule rule : exchanges) {
			JsonObject r = new JsonObject();
			r.addProperty("stake", rule.stake());
			r.addProperty("item", rule.item());
			r.addProperty("count", rule.count());
			r.addProperty("mode", rule.profit() ? "profit" : "total");
			rules.add(r);
		}
		json.add("exchanges", rules);
		return json.toString();
	}

	/** Parses settings; throws on malformed, invalid or oversized input. */
	public static CroupierSettings fromJson(String text) {
		// Oversized text is refused before parsing. The constructor then checks the estimated size
		// again.
		if (text.length() > MAX_JSON) {
			throw new IllegalArgumentException("settings too large");
		}
		JsonObject json = JsonParser.parseString(text).getAsJsonObject();
		List<String> bets = strings(json, "bets");
		List<String> notBets = strings(json, "not_bets");
		List<CasinoExchange.Rule> exchanges = new ArrayList<>();
		if (json.has("exchanges")) {
			for (JsonElement element : json.getAsJsonArray("exchanges")) {
				JsonObject rule = element.getAsJsonObject();
				// A missing mode means "total". Any value other than total or profit is refused.
				String mode = rule.has("mode") ? rule.get("mode").getAsString() : "total";
				if (!mode.equals("total") && !mode.equals("profit")) {
					throw new IllegalArgumentException("exchange mode");
				}
				exchanges.add(new CasinoExchange.Rule(
					rule.get("stake").getAsString(),
					rule.get("item").getAsString(),
					rule.get("count").getAsInt(),
					mode.equals("profit")));
			}
		}
		return new CroupierSettings(
			bets, notBets,
			json.has("only_listed") && json.get("only_listed").getAsBoolean(),
			json.has("win_chance") ? json.get("win_chance").getAsInt() : -1,
			exchanges,
			json.has("blackjack_bias") ? json.get("blackjack_bias").getAsInt() : INHERIT);
	}

	private static List<String> strings(JsonObject json, String key) {
		List<String> list = new ArrayList<>();
		if (json.has(key)) {
			for (JsonElement element : json.getAsJsonArray(key)) {
				list.add(element.getAsString());
			}
		}
		return list;
	}
}

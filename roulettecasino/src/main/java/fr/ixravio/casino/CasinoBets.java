package fr.ixravio.casino;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The "what can you reasonably gamble with" policy. Configured bet rules come
 * first; otherwise the {@code bets} / {@code not_bets} item tags and the
 * built-in material rules decide.
 */
public final class CasinoBets {
	public static final TagKey<Item> BETS = TagKey.create(Registries.ITEM, RouletteMod.id("bets"));
	public static final TagKey<Item> NOT_BETS = TagKey.create(Registries.ITEM, RouletteMod.id("not_bets"));

	private CasinoBets() {
	}

	/** Whether the stack may be staked: configured rules first, then the tag and material rules. */
	public static boolean accepts(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		CasinoBetRules.Snapshot rules = CasinoBetRules.current();
		// A configured not-bet vetoes everything, including the configured bets and the bets tag.
		if (rules.notBets().contains(stack.getItem())) {
			return false;
		}
		// A configured bet is accepted even when the item carries the not_bets tag.
		return rules.bets().contains(stack.getItem()) || acceptsByTags(stack);
	}

	public static boolean acceptsByTags(ItemStack stack) {
		// The not_bets tag wins over the bets tag.
		if (stack.isEmpty() || stack.is(NOT_BETS)) {
			return false;
		}
		if (stack.is(BETS)) {
			return true;
		}
		Holder<Item> item = stack.typeHolder();
		// An untagged item from the minecraft namespace is never accepted by these rules.
		return !vanilla(item) && finishedWithBlock(item);
	}

	/** Tagged bets, then other accepted registry items, then the configured bets in their order. */
	public static List<Item> bettableItems() {
		CasinoBetRules.Snapshot rules = CasinoBetRules.current();
		Set<Item> items = new LinkedHashSet<>();
		// Tagged items come first, in tag order; accepts() still drops configured not-bets.
		for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(BETS)) {
			if (accepts(new ItemStack(item.value()))) {
				items.add(item.value());
			}
		}
		for (Item item : BuiltInRegistries.ITEM) {
			if (!items.contains(item)) {
				// Configured bets are held back here so they land last, in configured order; a
				// configured bet already added from the tag stays in the first group.
				if (!rules.bets().contains(item) && accepts(new ItemStack(item))) {
					items.add(item);
				}
			}
		}
		for (Item item : rules.betsInOrder()) {
			// A configured not-bet vetoes a configured bet here too, as in accepts().
			if (!rules.notBets().contains(item)) {
				items.add(item);
			}
		}
		return List.copyOf(items);
	}

	private static boolean vanilla(Holder<Item> item) {
		return "minecraft".equals(BuiltInRegistries.ITEM.getKey(item.value()).getNamespace());
	}

	// A finished material must come with a matching storage block
	// (ingot -> iron block, diamond -> diamond block).
	private static boolean finishedWithBlock(Holder<Item> item) {
		// Any c:ores, c:raw_materials, c:nuggets or c:dusts tag, or a subtag of one, rules the
		// item out.
		if (unfinished(item)) {
			return false;
		}
		Iterator<TagKey<Item>> tags = item.tags().iterator();
		while (tags.hasNext()) {
			TagKey<Item> tag = tags.next();
			String ingot = material(tag, INGOTS);
			String gem = material(tag, GEMS);
			String block = material(tag, STORAGE_BLOCKS);
			// For example, c:ingots/tin qualifies only if c:storage_blocks/tin holds a finished,
			// non-vanilla or bet-tagged item.
			if (ingot != null && hasBlock(ingot) || gem != null && hasBlock(gem)) {
				return true;
			}
			// A storage block qualifies when its material has a finished ingot, gem or dust form,
			// or matches a coal path.
			if (block != null && finished(block)) {
				return true;
			}
		}
		// A coal has no material tag, so its registry path names the storage block it needs.
		if (!item.is(ItemTags.COALS)) {
			return false;
		}
		String name = BuiltInRegistries.ITEM.getKey(item.value()).getPath();
		return simple(name) && hasBlock(name);
	}

	private static boolean unfinished(Holder<Item> item) {
		return item.tags().anyMatch(tag -> {
			Identifier id = tag.location();
			if (!"c".equals(id.getNamespace())) {
				return false;
			}
			String path = id.getPath();
			for (String stage : UNFINISHED) {
				// Matches whole segments only: "ores" and "ores/x", but not "oresx".
				if (path.equals(stage) || path.startsWith(stage + "/")) {
					return true;
				}
			}
			return false;
		});
	}

	private static String material(TagKey<Item> tag, String prefix) {
		Identifier id = tag.location();
		if (!"c".equals(id.getNamespace()) || !id.getPath().startsWith(prefix)) {
			return null;
		}
		String rest = id.getPath().substring(prefix.length());
		// Nested remainders such as "ingots/a/b" and raw_ materials yield null.
		return simple(rest) ? rest : null;
	}

	// A simple material name: one plain segment, never the raw chunk forms.
	private static boolean simple(String material) {
		return !material.isEmpty() && material.indexOf('/') < 0 && !material.startsWith(RAW);
	}

	private static boolean hasBlock(String material) {
		for (Holder<Item> block : BuiltInRegistries.ITEM.getTagOrEmpty(common(STORAGE_BLOCKS + material))) {
			if (finishedItem(block)) {
				return true;
			}
		}
		return false;
	}

	private static boolean finished(String material) {
		for (String prefix : FINISHED_FORMS) {
			for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(common(prefix + material))) {
				if (finishedItem(item)) {
					return true;
				}
			}
		}
		// Coals are matched by their registry path.
		for (Holder<Item> coal : BuiltInRegistries.ITEM.getTagOrEmpty(ItemTags.COALS)) {
			if (material.equals(BuiltInRegistries.ITEM.getKey(coal.value()).getPath()) && finishedItem(coal)) {
				return true;
			}
		}
		return false;
	}

	private static boolean finishedItem(Holder<Item> item) {
		// The bets tag lets a vanilla item count as finished; otherwise vanilla items never do.
		return item.is(BETS) || !vanilla(item) && !unfinished(item);
	}

	private static TagKey<Item> common(String path) {
		return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", path));
	}

	private static final List<String> UNFINISHED = List.of("ores", "raw_materials", "nuggets", "dusts");
	private static final List<String> FINISHED_FORMS = List.of("ingots/", "gems/", "dusts/");
	private static final String INGOTS = "ingots/";
	private static final String GEMS = "gems/";
	private static final String STORAGE_BLOCKS = "storage_blocks/";
	private static final String RAW = "raw_";
}

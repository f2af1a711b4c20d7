/*
 * Turns a stake and a payout multiplier into reward item counts, converting some or all of it to
 * another item when an exchange rule matches the stake. payout and maxPayoutStacks both go through
 * amounts, which sends (item, count) pairs to a callback. payout merges those pairs into stacks no
 * larger than the item's limit. maxPayoutStacks only counts how many stacks they would fill.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.ObjIntConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Resolves payouts through a configured stake-to-item exchange. */
public final class CasinoExchange {
	private CasinoExchange() {
	}

	/**
	 * A rule is rejected unless both identifiers parse and count is within 1..64. Count multiplies
	 * the exchanged amount before the multiplier's denominator is divided out.
	 */
	public record Rule(String stake, String item, int count, boolean profit) {
		public Rule {
			Objects.requireNonNull(stake, "stake");
			Objects.requireNonNull(item, "item");
			if (Identifier.tryParse(stake) == null || Identifier.tryParse(item) == null) {
				throw new IllegalArgumentException("Invalid exchange item identifier");
			}
			if (count < 1 || count > 64) {
				throw new IllegalArgumentException("Exchange count outside 1..64: " + count);
			}
		}
	}

	public static List<ItemStack> payout(
			ItemStack stake,
			int numerator,
			int denominator,
			int ticket,
			Rule rule,
			boolean integral
	) {
		List<ItemStack> stacks = new ArrayList<>();
		amounts(stake, numerator, denominator, ticket, rule, integral,
				(prototype, count) -> add(stacks, prototype, count));
		return stacks;
	}

	/** Number of normal stacks the payout fills, counted at roll 0. */
	static long maxPayoutStacks(
			ItemStack stake,
			int numerator,
			int denominator,
			Rule rule
	) {
		long[] stacks = new long[1];
		// Each count is rounded up to whole stacks, so 70 items with a stack size of 64 add 2.
		amounts(stake, numerator, denominator, 0, rule, false, (prototype, count) -> {
			int stackSize = Math.max(1, prototype.getMaxStackSize());
			stacks[0] += ((long) count + stackSize - 1L) / stackSize;
		});
		return stacks[0];
	}

	private static void amounts(
			ItemStack stake,
			int numerator,
			int denominator,
			int ticket,
			Rule rule,
			boolean integral,
			ObjIntConsumer<ItemStack> output
	) {
		Objects.requireNonNull(stake, "stake");
		if (stake.isEmpty()) {
			return;
		}
		// An integral payout returns the stake unchanged and ignores the multiplier and the rule.
		if (integral) {
			output.accept(stake, stake.getCount());
			return;
		}
		if (numerator < 0 || denominator <= 0) {
			throw new IllegalArgumentException("Invalid payout multiplier");
		}
		// gross is still scaled by the denominator. multiplyExact throws ArithmeticException on
		// overflow instead of wrapping.
		long gross = Math.multiplyExact((long) stake.getCount(), numerator);
		Item exchange = target(stake, rule);
		if (exchange == null) {
			output.accept(stake, share(gross, denominator, ticket));
			return;
		}
		// Without profit the whole gross is converted. For example, 3 stakes at 2/1 with count 4
		// give share(24, 1, ticket) exchange items.
		if (!rule.profit()) {
			output.accept(new ItemStack(exchange),
					share(Math.multiplyExact(gross, rule.count()), denominator, ticket));
			return;
		}
		// With profit the stake item returns at most the original stake, and only the excess is
		// converted. For example, 3 stakes at 5/2 give gross 15 and principal 6, so the stake item
		// gets share(6, 2) and the exchange item gets share(9 × count, 2).
		long principal = Math.multiplyExact((long) stake.getCount(), denominator);
		output.accept(stake, share(Math.min(principal, gross), denominator, ticket));
		long profit = Math.max(0L, gross - principal);
		output.accept(new ItemStack(exchange),
				share(Math.multiplyExact(profit, rule.count()), denominator, ticket));
	}

	private static Item target(ItemStack stake, Rule rule) {
		if (rule == null || !BuiltInRegistries.ITEM.getKey(stake.getItem()).equals(Identifier.parse(rule.stake()))) {
			return null;
		}
		// A rule that maps an item to itself once, without profit, counts as no exchange.
		if (!rule.profit() && rule.count() == 1 && Identifier.parse(rule.stake()).equals(Identifier.parse(rule.item()))) {
			return null;
		}
		// An unknown target identifier falls back to AIR, which is then treated as no exchange.
		Item target = BuiltInRegistries.ITEM.getOptional(Identifier.parse(rule.item())).orElse(Items.AIR);
		return target == Items.AIR ? null : target;
	}

	private static int share(long amount, int denominator, int ticket) {
		// max is the ceiling of amount/denominator, for example 7/2 gives 4. It is checked here so
		// the share fits in an int.
		long max = amount / denominator + (amount % denominator == 0L ? 0L : 1L);
		if (max > Integer.MAX_VALUE) {
			throw new ArithmeticException("Exchange payment exceeds the supported item count");
		}
		return FairPayout.share(amount, denominator, ticket);
	}

	private static void add(List<ItemStack> stacks, ItemStack prototype, int count) {
		if (count <= 0) {
			return;
		}
		int max = Math.max(1, prototype.getMaxStackSize());
		// Matching stacks are topped up first, limited by the smaller of the two stack limits.
		// Whatever remains goes into new stacks.
		for (ItemStack existing : stacks) {
			if (!ItemStack.isSameItemSameComponents(existing, prototype)) {
				continue;
			}
			int room = Math.max(0, Math.min(max, existing.getMaxStackSize()) - existing.getCount());
			int moved = Math.min(room, count);
			existing.grow(moved);
			count -= moved;
			if (count == 0) {
				return;
			}
		}
		while (count > 0) {
			int moved = Math.min(max, count);
			stacks.add(prototype.copyWithCount(moved));
			count -= moved;
		}
	}
}

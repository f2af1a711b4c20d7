/*
 * Keeps a world-wide ledger of item stakes and winnings owed to players, saved in the overworld's
 * saved data. A credit starts out held when hold records a stake with a deadline. settle then
 * replaces it with the result, while release, the deadline passing in tick, or a server start
 * turns a held stake back into a refund. Only unheld credits whose due time has passed are
 * delivered: pay moves their items into the owner's inventory and keeps whatever does not fit for
 * a later attempt. tick calls pay every 20 game ticks for each online player, and every change
 * calls setDirty so the map is written out.
 */
package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DerbyCredits extends SavedData {
	/**
	 * One ledger entry. owner is the player's UUID as a string and origin is the machine position
	 * packed with BlockPos.asLong. due is an overworld game time, and held marks a stake still in
	 * play. refund marks stacks being returned rather than winnings from settle; pay delivers
	 * refunds even when the player is far from the machine.
	 */
	private record Credit(String owner, List<ItemStack> stacks, boolean held, long due, String dimension,
			long origin, boolean refund) {
		static final Codec<Credit> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("owner").forGetter(Credit::owner),
				ItemStack.CODEC.listOf().fieldOf("stacks").forGetter(Credit::stacks),
				Codec.BOOL.fieldOf("held").forGetter(Credit::held),
				Codec.LONG.fieldOf("due").forGetter(Credit::due),
				Codec.STRING.fieldOf("dimension").forGetter(Credit::dimension),
				Codec.LONG.fieldOf("origin").forGetter(Credit::origin),
				Codec.BOOL.fieldOf("refund").forGetter(Credit::refund)).apply(i, Credit::new));

		/**
		 * Turns a held stake into a refund that can be paid at once, since a due of 0 is never
		 * later than the current game time.
		 */
		Credit released() {
			return new Credit(owner, stacks, false, 0, dimension, origin, true);
		}
	}

	/**
	 * The whole map is encoded as a string-keyed map of credits. Decoding goes through the private
	 * constructor, and encoding works on a Map.copyOf snapshot.
	 */
	private static final Codec<DerbyCredits> CODEC = Codec.unboundedMap(Codec.STRING, Credit.CODEC).xmap(DerbyCredits::new,
			d -> Map.copyOf(d.credits));
	private static final SavedDataType<DerbyCredits> TYPE = new SavedDataType<>(RouletteMod.id("derby_credits"),
			DerbyCredits::new, CODEC, DataFixTypes.LEVEL);

	/**
	 * pay and tick walk the entries in iteration order, and putting a new value under an existing
	 * id keeps that entry's position.
	 */
	private final Map<String, Credit> credits = new LinkedHashMap<>();

	public DerbyCredits() {}

	private DerbyCredits(Map<String, Credit> data) {
		credits.putAll(data);
	}

	public static DerbyCredits get(MinecraftServer server) {
		// Always reads the overworld's storage, so every dimension shares one ledger.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/**
	 * Drops empty stacks and copies the rest into an unmodifiable list, so later changes to the
	 * caller's stacks do not reach the ledger.
	 */
	private static List<ItemStack> copies(List<ItemStack> stacks) {
		return stacks.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList();
	}

	/**
	 * Records a new held stake under a random UUID key and returns that key, which callers pass to
	 * the other methods. The owner's current dimension and the origin position later decide
	 * whether a payout counts as nearby.
	 */
	public String hold(ServerPlayer owner, List<ItemStack> stacks, long deadline, BlockPos origin) {
		String id = UUID.randomUUID().toString();
		credits.put(id, new Credit(owner.getUUID().toString(), copies(stacks), true, deadline,
				owner.level().dimension().identifier().toString(), origin.asLong(), true));
		setDirty();
		return id;
	}

	public boolean held(String id) {
		Credit c = credits.get(id);
		return c != null && c.held;
	}

	/**
	 * Returns fresh copies, or an empty list for an unknown id, so callers cannot alter the stored
	 * stacks.
	 */
	public List<ItemStack> stakes(String id) {
		Credit c = credits.get(id);
		return c == null ? List.of() : copies(c.stacks);
	}

	// Pushes a held credit's deadline later; never moves it earlier.
	void extend(String id, long deadline) {
		Credit c = credits.get(id);
		// Settled or released credits are ignored too, so a late extension cannot turn them back
		// into held stakes.
		if (c == null || !c.held || c.due >= deadline) return;
		credits.put(id, new Credit(c.owner, c.stacks, true, deadline, c.dimension, c.origin, c.refund));
		setDirty();
	}

	// Adds further stakes to an existing held credit; fails once it is no longer held.
	void addStake(String id, List<ItemStack> additional) {
		Credit c = credits.get(id);
		if (c == null || !c.held) {
			throw new IllegalStateException("Card-table stake no longer held");
		}
		List<ItemStack> stakes = new ArrayList<>(c.stacks);
		stakes.addAll(copies(additional));
		credits.put(id, new Credit(c.owner, List.copyOf(stakes), true, c.due, c.dimension, c.origin, c.refund));
		setDirty();
	}

	/**
	 * Splits a held stake by whether the machine accepts each stack. If every stack passes,
	 * nothing changes. Otherwise the accepted part stays held under the same id, or the id is
	 * removed when nothing passes, and the rejected part becomes a separate refund under a new id
	 * that is due at once. For example, three stacks with one rejected leave two held stacks and
	 * create one refund credit.
	 */
	public void revalidate(String id, BlockEntity machine) {
		Credit c = credits.get(id);
		if (c == null || !c.held) return;
		List<ItemStack> accepted = new ArrayList<>();
		List<ItemStack> rejected = new ArrayList<>();
		for (ItemStack stack : c.stacks) (CasinoSettings.accepts(machine, stack) ? accepted : rejected).add(stack.copy());
		if (rejected.isEmpty()) return;
		if (accepted.isEmpty()) credits.remove(id);
		else credits.put(id, new Credit(c.owner, List.copyOf(accepted), true, c.due, c.dimension, c.origin, true));
		credits.put(UUID.randomUUID().toString(), new Credit(c.owner, List.copyOf(rejected), false, 0,
				c.dimension, c.origin, true));
		setDirty();
	}

	/**
	 * Closes a held stake with its outcome. An empty result removes the entry; otherwise the
	 * result becomes unheld winnings with refund false, payable from the given due time. Returns
	 * false when the id is unknown or no longer held, so a stake is settled at most once.
	 */
	public boolean settle(String id, List<ItemStack> result, long due) {
		Credit c = credits.get(id);
		if (c == null || !c.held) return false;
		if (result.isEmpty()) credits.remove(id);
		else credits.put(id, new Credit(c.owner, copies(result), false, due, c.dimension, c.origin, false));
		setDirty();
		return true;
	}

	public void release(String id) {
		Credit c = credits.get(id);
		if (c != null && c.held) {
			credits.put(id, c.released());
			setDirty();
		}
	}

	/**
	 * Makes an already unheld credit payable at once by resetting due to 0; held credits are left
	 * alone.
	 */
	public void makeDue(String id) {
		Credit c = credits.get(id);
		if (c != null && !c.held) {
			credits.put(id, new Credit(c.owner, c.stacks, false, 0, c.dimension, c.origin, c.refund));
			setDirty();
		}
	}

	/**
	 * Records the stacks as a stake, releases it straight away and pays with claim set, so
	 * anything that does not fit stays in the ledger. An all-empty list records nothing.
	 */
	public void refund(ServerPlayer player, List<ItemStack> stacks, BlockPos origin) {
		if (stacks.stream().allMatch(ItemStack::isEmpty)) return;
		String id = hold(player, stacks, 0, origin);
		release(id);
		pay(player, true);
	}

	/**
	 * Variant for an owner who may be offline. The credit is written unheld and due now, and it is
	 * paid at once only when the player is online; otherwise a later pay delivers it.
	 */
	public void refund(UUID owner, List<ItemStack> stacks, MinecraftServer server, String dimension, BlockPos origin) {
		if (stacks.stream().allMatch(ItemStack::isEmpty)) return;
		credits.put(UUID.randomUUID().toString(), new Credit(owner.toString(), copies(stacks), false, 0,
				dimension, origin.asLong(), true));
		setDirty();
		ServerPlayer player = server.getPlayerList().getPlayer(owner);
		if (player != null) pay(player, true);
	}

	/**
	 * Counts payable credits for the player, not items: those that are unheld, owned by them and
	 * due by the current overworld time.
	 */
	public int available(ServerPlayer p) {
		long now = p.level().getServer().overworld().getGameTime();
		return (int) credits.values().stream().filter(c -> !c.held && c.due <= now
				&& c.owner.equals(p.getUUID().toString())).count();
	}

	// Tops up matching stacks first, then fills empty slots; whatever does not
	// fit is left in remainder.
	private static void insert(ServerPlayer player, ItemStack remainder) {
		NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
		for (ItemStack slot : items) {
			if (remainder.isEmpty()) break;
			if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, remainder)) continue;
			// Room is clamped at zero in case a slot is over its maximum. For example, with 40 to
			// insert and a matching slot holding 50 of 64, 14 move and 26 remain for the
			// empty-slot pass.
			int count = Math.min(remainder.getCount(),
					Math.max(0, slot.getMaxStackSize() - slot.getCount()));
			slot.grow(count);
			remainder.shrink(count);
		}
		for (int i = 0; i < items.size() && !remainder.isEmpty(); i++) if (items.get(i).isEmpty()) {
			int count = Math.min(remainder.getCount(), remainder.getMaxStackSize());
			// An empty slot takes at most one full stack, so 130 of a 64-stack item fill up to
			// three empty slots as 64, 64 and 2.
			items.set(i, remainder.copyWithCount(count));
			remainder.shrink(count);
		}
		player.getInventory().setChanged();
	}

	/**
	 * Delivers every due, unheld credit of the player. With claim false, as tick calls it,
	 * winnings are paid only while the player is in the same dimension and within 16 blocks of the
	 * block centre (squared distance 256); refunds are paid anywhere. Dead or removed players
	 * receive nothing.
	 */
	public void pay(ServerPlayer player, boolean claim) {
		if (!player.isAlive() || player.isRemoved()) return;
		long now = player.level().getServer().overworld().getGameTime();
		Iterator<Map.Entry<String, Credit>> iterator = credits.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Credit> entry = iterator.next();
			Credit c = entry.getValue();
			if (c.held || c.due > now || !c.owner.equals(player.getUUID().toString())) continue;
			BlockPos origin = BlockPos.of(c.origin);
			boolean nearby = player.level().dimension().identifier().toString().equals(c.dimension)
					&& player.distanceToSqr(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5) <= 256;
			if (!claim && !c.refund && !nearby) continue;
			List<ItemStack> left = new ArrayList<>();
			int delivered = 0;
			for (ItemStack original : c.stacks) {
				ItemStack remainder = original.copy();
				int before = remainder.getCount();
				insert(player, remainder);
				delivered += before - remainder.getCount();
				if (!remainder.isEmpty()) left.add(remainder);
			}
			// Fully delivered credits are removed through the iterator. Partly delivered ones keep
			// only the leftovers and their due time, to be tried again on a later call.
			if (left.isEmpty()) iterator.remove();
			else entry.setValue(new Credit(c.owner, List.copyOf(left), false, c.due, c.dimension, c.origin, c.refund));
			if (delivered > 0) {
				setDirty();
				player.inventoryMenu.broadcastChanges();
				if (nearby) {
					// The sound is chosen from the block now at the origin; if that block is none
					// of the known tables, no sound plays.
					SoundEvent payout = payoutSound(player.level().getBlockState(origin));
					if (payout != null) player.level().playSound(null, origin, payout, SoundSource.BLOCKS, 0.43F, 1.0F);
				}
				// A streak of happy-villager particles from the machine toward the player.
				if (nearby) {
					// Places five particles at fractions 0.2 to 1.0 of the way from just above the
					// block centre to about 0.7 above the player's feet.
					for (int n = 1; n <= 5; n++) {
						double f = n / 5.0;
						player.level().sendParticles(ParticleTypes.HAPPY_VILLAGER,
								origin.getX() + 0.5 + (player.getX() - origin.getX() - 0.5) * f,
								origin.getY() + 1 + (player.getY() + 0.7 - origin.getY() - 1.0) * f,
								origin.getZ() + 0.5 + (player.getZ() - origin.getZ() - 0.5) * f, 1, 0.03, 0.03, 0.03, 0);
					}
				}
				player.sendOverlayMessage(Component.translatable(
					"message.roulettecasino.derby.received", delivered));
			}
		}
	}

	private static SoundEvent payoutSound(BlockState state) {
		if (state.is(RouletteMod.TABLE)) return RouletteMod.PAYOUT;
		if (state.is(RouletteMod.DUCK_DERBY)) return RouletteMod.DUCK_PAYOUT;
		if (state.is(RouletteMod.POKER_TABLE)) return RouletteMod.POKER_PAYOUT;
		if (state.is(RouletteMod.BLACKJACK_TABLE) || state.is(RouletteMod.BACCARAT_TABLE)) {
			return RouletteMod.CARD_TABLE_PAYOUT;
		}
		return null;
	}

	/**
	 * Every stake still marked held is released into an immediate refund, so no stake stays locked
	 * past a restart.
	 */
	public static void started(MinecraftServer server) {
		DerbyCredits d = get(server);
		d.credits.replaceAll((id, c) -> c.held ? c.released() : c);
		d.setDirty();
	}

	/**
	 * Releases held stakes whose deadline has passed, calling setDirty only when one changes.
	 * Every 20 ticks it tries to pay all online players with claim false, so distant winnings wait
	 * until the player comes near.
	 */
	public static void tick(MinecraftServer server) {
		DerbyCredits d = get(server);
		long now = server.overworld().getGameTime();
		d.credits.replaceAll((id, c) -> {
			if (c.held && c.due <= now) {
				d.setDirty();
				return c.released();
			}
			return c;
		});
		if (now % 20 == 0) for (ServerPlayer p : server.getPlayerList().getPlayers()) d.pay(p, false);
	}
}

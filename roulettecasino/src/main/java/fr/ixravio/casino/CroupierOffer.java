package fr.ixravio.casino;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** The croupier's hiring card offer, and the check that keeps it in his trades. */
public final class CroupierOffer {
	/** Croupiers whose restored offer was already logged in this session. */
	private static final Set<UUID> REPORTED = ConcurrentHashMap.newKeySet();

	private CroupierOffer() {}

	/** 24 emeralds for one hiring card. */
	public static MerchantOffer create() {
		// The arguments are 24 emeralds for 1 card, at most 64 uses and 2 villager XP per trade.
		// The price multiplier is 0, so demand never moves the price.
		return new MerchantOffer(
			new ItemCost(Items.EMERALD, 24),
			new ItemStack(RouletteMod.HIRING_CARD),
			64,
			2,
			0.0F);
	}

	/**
	 * Puts the hiring card offer back if a croupier lost it, logging it once per croupier.
	 */
	public static void keep(Villager villager) {
		// Client-side copies and villagers of other professions are left untouched.
		if (!(villager.level() instanceof ServerLevel) || !CroupierHiring.isCroupier(villager)) {
			return;
		}
		MerchantOffers offers = villager.getOffers();
		// Any offer that yields a hiring card counts, whatever its price.
		for (MerchantOffer offer : offers) {
			if (offer.getResult().is(RouletteMod.HIRING_CARD)) {
				return;
			}
		}
		offers.add(create());
		// REPORTED only grows. add returns false for a croupier already logged, so each UUID warns
		// once while the class stays loaded.
		if (REPORTED.add(villager.getUUID())) {
			LogUtils.getLogger().warn(
				"[IxraVio Casino] The croupier {} had lost his Croupier Hiring Card offer: another mod"
					+ " removed it. The offer is back.",
				villager.getUUID());
		}
	}
}

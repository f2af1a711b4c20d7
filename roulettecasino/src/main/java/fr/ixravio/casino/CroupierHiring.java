package fr.ixravio.casino;

import com.mojang.logging.LogUtils;

import fr.ixravio.casino.compat.EasyNpcApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Hiring card + croupier (or Easy NPC): the entity leaves and a croupier badge is handed over. */
public final class CroupierHiring {
	/**
	 * Length of the badge stream in server ticks. The trail is drawn for ages 0 through 14, so it
	 * lasts 15 ticks, and the arrival sparkle plays on the last of them.
	 */
	static final int STREAM_TICKS = 14;

	private static final DustParticleOptions RED_CONFETTI =
		new DustParticleOptions(0xDF3B4B, 1.15F);
	private static final DustParticleOptions GOLD_CONFETTI =
		new DustParticleOptions(0xFFD168, 1.25F);
	private static final DustParticleOptions GREEN_CONFETTI =
		new DustParticleOptions(0x36D886, 1.15F);

	private static final class Stream {
		final ServerLevel level;
		final UUID player;
		final Vec3 from;
		int age;

		Stream(ServerLevel level, UUID player, Vec3 from) {
			this.level = level;
			this.player = player;
			this.from = from;
		}
	}

	/**
	 * This list is appended to in finishHire and pruned through the iterator in tickStreams.
	 * clearStreams drops every pending stream.
	 */
	private static final List<Stream> STREAMS = new ArrayList<>();

	private CroupierHiring() {}

	static boolean isCroupier(Entity entity) {
		return entity instanceof Villager villager
			&& villager.getVillagerData().profession().is(RouletteMod.CROUPIER_KEY);
	}

	/**
	 * Returns the hand holding the card, or null if there is none. The clicked hand is checked
	 * first; the off hand only counts for a main-hand click with an empty main hand.
	 */
	static InteractionHand cardHand(Player player, InteractionHand clicked) {
		if (player.getItemInHand(clicked).is(RouletteMod.HIRING_CARD)) {
			return clicked;
		}
		// A card held in the off hand also counts when the main hand is empty.
		if (clicked == InteractionHand.MAIN_HAND
				&& player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
				&& player.getItemInHand(InteractionHand.OFF_HAND).is(RouletteMod.HIRING_CARD)) {
			return InteractionHand.OFF_HAND;
		}
		return null;
	}

	/** Right click on a croupier with a hiring card: consume the croupier, hand over a badge. */
	public static InteractionResult onUse(Player player, Level level, InteractionHand hand, Entity entity) {
		if (player.isSpectator()) {
			return InteractionResult.PASS;
		}
		// Easy NPCs follow their own recruiting rules.
		if (EasyNpcApi.isNpc(entity)) {
			// Easy NPCs are routed here before isCroupier, so an NPC never takes the villager
			// path.
			return hireNpc(player, level, hand, entity);
		}
		if (!isCroupier(entity)) {
			return InteractionResult.PASS;
		}
		InteractionHand cardHand = cardHand(player, hand);
		if (cardHand == null) {
			return InteractionResult.PASS;
		}
		if (level.isClientSide()) {
			// The server decides; the client just consumes the click.
			return InteractionResult.SUCCESS;
		}
		if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
			return InteractionResult.PASS;
		}
		// isCroupier has already established that the entity is a Villager.
		Villager villager = (Villager) entity;
		if (!villager.isAlive() || villager.isRemoved()) {
			return InteractionResult.FAIL;
		}
		if (villager.isTrading()) {
			// Busy trading with someone: refuse and keep the card.
			serverPlayer.sendOverlayMessage(
				Component.translatable("message.roulettecasino.croupier_busy")
			);
			return InteractionResult.FAIL;
		}
		hire(serverPlayer, serverLevel, villager, cardHand);
		return InteractionResult.SUCCESS;
	}

	/**
	 * Consumes the croupier: releases his points of interest, drops his inventory where he stands,
	 * removes him and hands over a croupier badge.
	 */
	static void hire(ServerPlayer player, ServerLevel level, Villager villager, InteractionHand hand) {
		// The position is read before discard. It places the particles, the sounds and the start
		// of the stream.
		Vec3 where = villager.getBoundingBox().getCenter();
		// Releasing the POI memories frees the job site and the other points he claimed, so other
		// villagers can take them.
		for (MemoryModuleType<GlobalPos> memory : Villager.POI_MEMORIES.keySet()) {
			villager.releasePoi(memory);
		}
		SimpleContainer pockets = villager.getInventory();
		for (int i = 0; i < pockets.getContainerSize(); i++) {
			// removeItemNoUpdate empties each slot as it goes, so every dropped stack has left the
			// villager's inventory.
			ItemStack carried = pockets.removeItemNoUpdate(i);
			if (!carried.isEmpty()) {
				Block.popResource(level, villager.blockPosition(), carried);
			}
		}
		villager.discard();
		finishHire(player, level, new ItemStack(RouletteMod.CROUPIER_BADGE), hand, where);
	}

	/**
	 * Recruits an Easy NPC: its appearance is stored in the badge and the NPC is removed.
	 *
	 * <p>The NPC is only removed once its appearance has been read; any failure of the Easy NPC API
	 * is caught and the NPC and the card are kept.
	 *
	 * <p>An NPC carrying items in its inventory or equipment slots is refused.
	 */
	private static InteractionResult hireNpc(Player player, Level level, InteractionHand clicked, Entity npc) {
		// The card check runs here because onUse sends NPCs to this method before its own card
		// check.
		InteractionHand hand = cardHand(player, clicked);
		if (hand == null) {
			return InteractionResult.PASS;
		}
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel server)) {
			return InteractionResult.PASS;
		}
		if (!npc.isAlive() || npc.isRemoved()) {
			return InteractionResult.FAIL;
		}
		try {
			if (!EasyNpcApi.canRecruit(npc, player)) {
				return npcFailure(serverPlayer, "owner");
			}
			DealerAppearance appearance = EasyNpcApi.capture(npc);
			if (appearance.isEmpty()) {
				return npcFailure(serverPlayer, "model");
			}
			// Inventory is checked before the NPC is removed, so nothing is lost.
			Object inventory = EasyNpcApi.call(npc, "getEasyNPCInventory");
			// A null or non-Container result does not block recruiting. Only a container holding
			// items refuses.
			if (inventory instanceof Container container && !container.isEmpty()) {
				return npcFailure(serverPlayer, "inventory");
			}
			if (npc instanceof LivingEntity living) {
				// Equipped items count as inventory too.
				for (EquipmentSlot slot : EquipmentSlot.values()) {
					if (!living.getItemBySlot(slot).isEmpty()) {
						return npcFailure(serverPlayer, "inventory");
					}
				}
			}
			ItemStack badge = new ItemStack(RouletteMod.CROUPIER_BADGE);
			appearance.putOn(badge);
			Vec3 where = npc.getBoundingBox().getCenter();
			// The NPC is discarded only after its appearance is on the badge. A failure before
			// this point leaves both the NPC and the card in place.
			npc.discard();
			finishHire(serverPlayer, server, badge, hand, where);
			return InteractionResult.SUCCESS;
		} catch (ReflectiveOperationException | RuntimeException error) {
			LogUtils.getLogger().warn(
				"IxraVio: could not recruit Easy NPC; NPC and card were kept", error);
			return npcFailure(serverPlayer, "unavailable");
		}
	}

	/**
	 * The reason becomes the end of the translation key, so "owner" gives
	 * message.roulettecasino.easy_npc_owner.
	 */
	private static InteractionResult npcFailure(ServerPlayer player, String reason) {
		player.sendOverlayMessage(
			Component.translatable("message.roulettecasino.easy_npc_" + reason));
		return InteractionResult.FAIL;
	}

	/**
	 * Consume a card (survival: the badge replaces the card if it was the last one; creative: card
	 * kept and badge added), hand over the badge, celebrate.
	 */
	private static void finishHire(
		ServerPlayer player, ServerLevel level, ItemStack badge, InteractionHand hand, Vec3 where) {
		// In survival, shrink changes the held stack itself. The badge takes the card's slot only
		// when the last card is spent; otherwise it goes to the inventory, or to the ground if
		// there is no room.
		ItemStack held = player.getItemInHand(hand);
		if (player.isCreative()) {
			give(player, level, badge);
		} else {
			held.shrink(1);
			if (held.isEmpty()) {
				player.setItemInHand(hand, badge);
			} else {
				give(player, level, badge);
			}
		}

		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges(); // the inventory updates instantly client-side

		burst(level, where);
		level.playSound(null, where.x, where.y, where.z,
			SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0F, 1.0F);
		level.playSound(null, where.x, where.y, where.z,
			SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.7F, 1.2F);

		STREAMS.add(new Stream(level, player.getUUID(), where));
	}

	private static void give(ServerPlayer player, ServerLevel level, ItemStack stack) {
		player.getInventory().add(stack);
		// Inventory.add shrinks the stack by whatever fits, so anything left over had no room.
		if (!stack.isEmpty()) {
			player.spawnAtLocation(level, stack); // inventory full: drop it at his feet
		}
	}

	private static void burst(ServerLevel level, Vec3 at) {
		level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, at.x, at.y, at.z, 34, 0.3, 0.45, 0.3, 0.45);
		level.sendParticles(ParticleTypes.POOF, at.x, at.y - 0.2, at.z, 12, 0.25, 0.4, 0.25, 0.04);
		level.sendParticles(RED_CONFETTI, at.x, at.y, at.z, 14, 0.4, 0.55, 0.4, 0.2);
		level.sendParticles(GOLD_CONFETTI, at.x, at.y, at.z, 16, 0.4, 0.55, 0.4, 0.2);
		level.sendParticles(GREEN_CONFETTI, at.x, at.y, at.z, 14, 0.4, 0.55, 0.4, 0.2);
		level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 14, 0.3, 0.5, 0.3, 0.12);
	}

	/** Server tick: each badge follows a spiral toward the player's hands, then sparkles. */
	public static void tickStreams() {
		Iterator<Stream> it = STREAMS.iterator();
		while (it.hasNext()) {
			Stream s = it.next();
			ServerPlayer player = s.level.getPlayerByUUID(s.player) instanceof ServerPlayer p
				&& !p.isRemoved() ? p : null;
			// A stream keeps the level and the player's UUID, not the player. A player who is gone
			// or in another dimension drops the stream, so it is never drawn toward him in a
			// different world.
			if (player == null || player.level() != s.level) {
				it.remove(); // the player left or changed dimension
				continue;
			}
			// This target sits 0.55 ahead of the eyes along the look direction and 0.45 lower. It
			// is recomputed every tick, so the stream follows the player as he moves.
			Vec3 hands = player.getEyePosition()
				.add(player.getLookAngle().scale(0.55))
				.add(0.0, -0.45, 0.0);
			// t0 and t1 bracket the part of the path drawn this tick. With 14 ticks, age 7 covers
			// t from 0.5 to about 0.571, and k = 0..3 samples t at 0.5, 0.518, 0.536 and 0.554.
			double t0 = s.age / (double) STREAM_TICKS;
			double t1 = Math.min(1.0, (s.age + 1) / (double) STREAM_TICKS);
			for (int k = 0; k < 4; k++) {
				double t = Mth.lerp(k / 4.0, t0, t1);
				// This smoothstep eases the motion at both ends. For example, t = 0.25 gives
				// 0.15625 and t = 0.5 gives 0.5.
				double eased = t * t * (3.0 - 2.0 * t);
				// The arc rises 0.9 blocks above the straight line at mid-path, where sin(0.5 *
				// PI) = 1, and comes back to 0 at both ends.
				Vec3 pos = s.from.lerp(hands, eased).add(0.0, Math.sin(t * Math.PI) * 0.9, 0.0);
				double swirl = t * 9.0 + k * 1.57;
				// The swirl radius shrinks from 0.22 to 0 as t reaches 1, so the spiral closes on
				// the hands. The k * 1.57 term sets each of the four particles about a quarter
				// turn apart.
				pos = pos.add(Math.cos(swirl) * 0.22 * (1.0 - t), 0.0, Math.sin(swirl) * 0.22 * (1.0 - t));
				ParticleOptions type = switch (k) {
					case 0 -> ParticleTypes.END_ROD;
					case 1 -> GOLD_CONFETTI;
					case 2 -> ParticleTypes.HAPPY_VILLAGER;
					default -> GREEN_CONFETTI;
				};
				s.level.sendParticles(type, pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
			}
			// The arrival effects fire once age passes STREAM_TICKS. Removing the stream here is
			// what ends it.
			if (++s.age > STREAM_TICKS) {
				s.level.sendParticles(ParticleTypes.HAPPY_VILLAGER, hands.x, hands.y, hands.z, 10, 0.25, 0.2, 0.25, 0.0);
				s.level.sendParticles(GOLD_CONFETTI, hands.x, hands.y, hands.z, 10, 0.2, 0.2, 0.2, 0.05);
				s.level.playSound(null, hands.x, hands.y, hands.z,
					RouletteMod.CARD_FLIP, SoundSource.PLAYERS, 0.9F, 1.0F);
				s.level.playSound(null, hands.x, hands.y, hands.z,
					SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 1.4F);
				it.remove();
			}
		}
	}

	static void clearStreams() {
		STREAMS.clear();
	}
}

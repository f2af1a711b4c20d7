/*
 * Builds the frames of a looping hiring scene, where a player uses a hiring card on a croupier,
 * the croupier vanishes and confetti flies from the croupier's spot to the player's hand. The
 * constructor creates the two preview entities once. Each frame(age) call then changes the
 * player's swing gesture and held item before it lists actors and sparks, so frames share that
 * player state and only the latest call's pose is current. The loop lasts 112 ticks and the card
 * is used at tick 32.
 */
package fr.ixravio.casino;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Small scene parameterized by animation tick: a player hands a hiring card to a villager,
 * which then turns into a croupier badge with a burst of confetti.
 */
public final class GuideHiringPreview {
    public record Actor(LivingEntity entity, float x, float y, float z) {}
    public record Spark(BlockState state, float x, float y, float z, float size) {}
    public record Frame(List<Actor> actors, List<Spark> sparks) {
        public static final Frame EMPTY = new Frame(List.of(), List.of());
    }

    /**
     * CLICK is the tick within each LOOP at which the card is used: the swing is centred on it,
     * and the item swap, croupier removal and confetti all start from it.
     */
    private static final int CLICK = 32;
    private static final int LOOP = 112;
    /**
     * FROM sits 0.95 above the croupier's actor slot and HAND sits near the player's held item;
     * sparks travel from one to the other.
     */
    private static final Vec3 FROM = new Vec3(2.25D, 1.95D, 0.65D), HAND = new Vec3(1.05D, 2.05D, 0.85D);
    private static final BlockState[] CONFETTI = {
        GuideScene.state("minecraft:yellow_concrete"), GuideScene.state("minecraft:lime_concrete"),
        GuideScene.state("minecraft:white_concrete"), GuideScene.state("minecraft:red_concrete")
    };

    private final DemoPlayer player;
    private final LivingEntity croupier;

    public GuideHiringPreview() {
        this(false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public GuideHiringPreview(boolean easyNpc) {
        Minecraft mc = Minecraft.getInstance();
        player = new DemoPlayer(mc);
        // The registry returns a wildcard entity type, so a raw cast is needed to pass it to the
        // Villager constructor.
        EntityType<? extends Villager> type = (EntityType) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("minecraft:villager"));
        Villager original = new Villager(type, mc.level);
        player.setId(-3); original.setId(-4);
        original.setVillagerData(original.getVillagerData()
            .withProfession(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(RouletteMod.CROUPIER)));
        LivingEntity chosen = original;
        // If the Easy NPC actor cannot be built by reflection, or is not a LivingEntity, the
        // villager with the croupier profession is used instead.
        if (easyNpc) try {
            Entity actor = EasyNpcDealerRenderer.createActor(mc.level, EasyNpcDealerRenderer.guideAppearance());
            if (actor instanceof LivingEntity living) chosen = living;
        } catch (ReflectiveOperationException error) {
            LogUtils.getLogger().warn("IxraVio: Easy NPC hiring preview unavailable", error);
        }
        croupier = chosen;
        // The opposite yaws turn the player and the croupier toward each other.
        pose(player, -65.0F); pose(croupier, 65.0F);
    }

    private static void pose(LivingEntity actor, float yaw) {
        // Previous and current body and head rotations are set alike so that interpolation between
        // ticks does not make the model turn.
        actor.setPos(0.0D, 64.0D, 0.0D); actor.setYRot(yaw); actor.yBodyRotO = yaw; actor.yBodyRot = yaw;
        actor.yHeadRotO = yaw; actor.yHeadRot = yaw; actor.setXRot(0.0F);
    }

    public Frame frame(float age) {
        float phase = age % LOOP;
        // The gesture ramps from 0 to 1 over phases 24 to 34, e.g. phase 29 gives 0.5; at other
        // phases it is 0.
        player.gesture = phase >= CLICK - 8 && phase < CLICK + 2 ? (phase - CLICK + 8) / 10.0F : 0.0F;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(
            phase < CLICK ? RouletteMod.HIRING_CARD : RouletteMod.CROUPIER_BADGE));

        List<Actor> actors = new ArrayList<>();
        actors.add(new Actor(player, 0.65F, 1.0F, 0.65F));
        // The croupier appears only before the click, so it disappears once the card becomes a
        // badge.
        if (phase < CLICK) actors.add(new Actor(croupier, 2.25F, 1.0F, 0.65F));

        List<Spark> sparks = new ArrayList<>();
        float elapsed = phase - CLICK;
        // Confetti lasts for phases 32 to 54 and has 40 sparks.
        if (elapsed >= 0.0F && elapsed < 22.0F) for (int i = 0; i < 40; i++) {
            // Sparks start in 8 groups that are 0.8 ticks apart, and each takes 14 ticks; e.g. i=3
            // at elapsed 10 gives (10-2.4)/14 ≈ 0.54. The last group ends at 19.6, inside the
            // 22-tick window.
            float progress = (elapsed - (i % 8) * 0.8F) / 14.0F;
            if (progress < 0.0F || progress > 1.0F) continue;
            // Smoothstep (3p²-2p³) eases the start and end of each flight.
            double eased = progress * progress * (3.0F - 2.0F * progress);
            double angle = progress * 9.0F + i * 1.57D;
            // The spiral radius shrinks from 0.22 to 0 on arrival, while a sine arc lifts each
            // spark up to 0.9 at mid-flight.
            Vec3 position = FROM.lerp(HAND, eased).add(Math.cos(angle) * .22D * (1F - progress),
                Math.sin(progress * Math.PI) * .9D, Math.sin(angle) * .22D * (1F - progress));
            sparks.add(new Spark(CONFETTI[i % CONFETTI.length], (float)position.x,
                (float)position.y, (float)position.z, .035F));
        }
        return new Frame(List.copyOf(actors), List.copyOf(sparks));
    }

    /** Preview player with a fixed skin and a scripted swing gesture. */
    private static final class DemoPlayer extends RemotePlayer {
        float gesture; final HumanoidArm arm;
        /**
         * The player borrows the local player's game profile and main arm, so mc.player and
         * mc.level must exist when the preview is constructed.
         */
        DemoPlayer(Minecraft mc) { super(mc.level, mc.player.getGameProfile()); arm = mc.player.getMainArm(); }
        public boolean isModelPartShown(PlayerModelPart part) { return true; }
        private static final PlayerSkin SKIN = new PlayerSkin(new ClientAsset.ResourceTexture(
            RouletteMod.id("guide_author"), RouletteMod.id("textures/gui/casino_guide/player_skin.png")),
            null, null, PlayerModelType.WIDE, true);
        public PlayerSkin getSkin() { return SKIN; }
        /**
         * Falls back to the right arm when no main arm was captured.
         */
        public HumanoidArm getMainArm() { return arm == null ? HumanoidArm.RIGHT : arm; }
        public float getSwingAnimation(float partial) { return gesture; }
        /**
         * A swing is reported only while the gesture is nonzero, with a 10-tick duration that
         * matches the ramp.
         */
        public LivingEntity.SwingDescription getCurrentSwing() {
            return gesture == 0.0F ? null : new LivingEntity.SwingDescription(
                InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, 10);
        }
    }

}

/*
 * Draws a dealer with player-style models whose skin texture comes from an Easy NPC entity built
 * for the given appearance. prepare keeps a small per-renderer cache of detached actor entities,
 * asks the game's renderer for that actor, by reflection, for its player texture, and returns a
 * Prepared record. submit then picks one of five pre-baked models from that record and submits it
 * with that texture. Cached actors belong to one level: both prepare and the static onClientLevel
 * hook, which reaches every live renderer through a weak set, empty the cache when the level
 * changes.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import fr.ixravio.casino.compat.EasyNpcApi;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Renders the dealer with a player-skin model family, using the texture that
 * Easy NPC's own renderer resolves for the authored appearance.
 */
public final class EasyNpcDealerRenderer {
    /**
     * Result of prepare: the resolved skin texture, the appearance's model name as given, and
     * whether overlay layers are drawn.
     */
    public record Prepared(Identifier texture, String model, boolean layers) {
    }

    /**
     * Actor entities keyed by appearance. Access order plus the eldest-entry rule make this a
     * least-recently-used cache capped at 64. Example: putting a 65th distinct appearance evicts
     * the one read or written longest ago.
     */
    private final Map<DealerAppearance, Entity> actors =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<DealerAppearance, Entity> eldest
                ) {
                    return size() > 64;
                }
            };
    /**
     * Every constructed renderer, held weakly so this registry does not keep a renderer alive;
     * onClientLevel walks it.
     */
    private static final Set<EasyNpcDealerRenderer> ACTIVE =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Level the cached actors were created in. It is held weakly so a level that was left can be
     * collected, and it is compared by identity to detect a level change.
     */
    private WeakReference<Level> world = new WeakReference<>(null);
    /**
     * Set by the first failure in prepare, so the warning is logged at most once per renderer.
     */
    private boolean reported;

    public EasyNpcDealerRenderer() {
        ACTIVE.add(this);
    }

    /**
     * Called with the new client level. Each renderer still tied to another level drops its
     * actors, since they were created in the old one.
     */
    public static void onClientLevel(Level level) {
        for (EasyNpcDealerRenderer renderer : ACTIVE) {
            if (renderer.world.get() != level) {
                renderer.actors.clear();
                renderer.world = new WeakReference<>(level);
            }
        }
    }
    /**
     * Pre-baked models: wide or slim arms, each with and without the outer overlay layer, plus the
     * villager-shaped model. submit chooses among them.
     */
    private final BlackjackDealerModel normal =
            model(humanoid(false, true));
    private final BlackjackDealerModel slim =
            model(humanoid(true, true));
    private final BlackjackDealerModel normalBare =
            model(humanoid(false, false));
    private final BlackjackDealerModel slimBare =
            model(humanoid(true, false));
    private final BlackjackDealerModel villager = model(BlackjackDealerModel.createLayer());

    private static BlackjackDealerModel model(LayerDefinition layer) {
        return new BlackjackDealerModel(layer.bakeRoot(), RenderTypes::entityCutout);
    }

    /**
     * Returns null, meaning nothing to draw, when the appearance is empty, there is no level or
     * the NPC API is absent. It also returns null when actor creation fails, no texture comes
     * back, or any reflective, linkage or runtime error occurs.
     */
    public Prepared prepare(Level level, DealerAppearance appearance) {
        if (appearance.isEmpty() || level == null || !EasyNpcApi.available()) return null;
        // Same level check as onClientLevel, so a renderer the hook did not reach still does not
        // reuse an actor from another level.
        if (world.get() != level) {
            actors.clear();
            world = new WeakReference<>(level);
        }
        try {
            Entity actor = actors.get(appearance);
            if (actor == null) {
                actor = createActor(level, appearance);
                if (actor == null) return null;
                actors.put(appearance, actor);
            }
            // The renderer registered for the actor's type is called through the Easy NPC renderer
            // interface by reflection, passing the actor, to get the player texture it would use.
            Object renderer = Minecraft.getInstance().getEntityRenderDispatcher()
                    .getRenderer(actor);
            Class<?> contract = Class.forName(
                    "de.markusbordihn.easynpc.client.renderer.entity.EasyNPCEntityRenderer"
            );
            Class<?> npc = Class.forName("de.markusbordihn.easynpc.entity.easynpc.EasyNPC");
            Identifier texture = (Identifier) contract.getMethod(
                    "getEntityPlayerTexture", npc
            ).invoke(renderer, actor);
            // Layers stay on unless the skin tag has a DisableLayers value that decodes as true.
            // Example: DisableLayers set to byte 1 parses to true, so layers is false and a bare
            // model is drawn; a missing or unparseable value leaves layers true.
            return texture == null ? null : new Prepared(
                    texture, appearance.model(),
                    appearance.skin().get("DisableLayers") == null
                            || !Codec.BOOL.parse(
                                    NbtOps.INSTANCE,
                                    appearance.skin().get("DisableLayers")
                            ).result().orElse(false)
            );
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            if (!reported) {
                reported = true;
                LogUtils.getLogger().warn(
                        "IxraVio: Easy NPC appearance could not be resolved; "
                                + "keeping its saved profile", error
                );
            }
            return null;
        }
    }

    /**
     * Builds a detached NPC entity for an appearance: it resolves the entity type id, creates the
     * entity, rejects anything the API does not report as an NPC, then applies the appearance.
     * Returns null when the type is unknown, creation yields nothing or the entity is not an NPC.
     */
    public static Entity createActor(Level level, DealerAppearance appearance)
            throws ReflectiveOperationException {
        if (appearance.isEmpty() || !EasyNpcApi.available()) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(
                Identifier.tryParse(appearance.entityType())
        );
        Entity actor = type == null ? null : type.create(
                level, EntitySpawnReason.COMMAND
        );
        if (actor == null || !EasyNpcApi.isNpc(actor)) return null;
        // The id comes from the appearance hash. Masking to 30 bits and subtracting from -1 keeps
        // it between -1 and -1073741824, so equal appearances get the same negative id.
        actor.setId(-1 - (appearance.hashCode() & 0x3fffffff));
        EasyNpcApi.apply(actor, appearance);
        return actor;
    }

    /**
     * Fixed default appearance: a humanoid NPC with the STEVE skin and a skin tag whose Type is
     * DEFAULT.
     */
    public static DealerAppearance guideAppearance() {
        CompoundTag skin = new CompoundTag();
        skin.putString("Type", "DEFAULT");
        return new DealerAppearance(
                "easy_npc:humanoid", "HUMANOID", "STEVE", skin, "Easy NPC"
        );
    }

    /**
     * Returns false, drawing nothing, when prepare gave null. Otherwise it submits one model with
     * the prepared texture, the given light and no overlay tint.
     */
    public boolean submit(
            Prepared appearance, BlackjackDealerModel.State motion,
            PoseStack pose, SubmitNodeCollector output, int light
    ) {
        if (appearance == null) return false;
        // VILLAGER picks the villager model, HUMANOID_SLIM picks the slim pair, and any other name
        // picks the wide pair; layers then picks the variant with or without overlays.
        BlackjackDealerModel model = appearance.model().equals("VILLAGER") ? villager
                : appearance.model().equals("HUMANOID_SLIM")
                        ? (appearance.layers() ? slim : slimBare)
                        : (appearance.layers() ? normal : normalBare);
        output.submitModel(
                model, motion, pose,
                RenderTypes.entityCutout(appearance.texture()), light,
                OverlayTexture.NO_OVERLAY, 0
        );
        return true;
    }

    /**
     * Builds a 64 by 64 player-skin mesh. Head and arms hang off a torso pivot 12 units up, so
     * moving the torso carries them, while legs hang off the root. Each arm is split into a 6-tall
     * upper part and a forearm attached 4 below the shoulder pivot. Overlay boxes sample the
     * second-layer texture areas and are inflated so they sit over the base boxes.
     */
    private static LayerDefinition humanoid(boolean slim, boolean layers) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition torso = root.addOrReplaceChild(
                "torso", CubeListBuilder.create(), PartPose.offset(0, 12, 0)
        );
        CubeListBuilder body = CubeListBuilder.create()
                .texOffs(16, 16).addBox(-4, -12, -2, 8, 12, 4);
        if (layers) body.texOffs(16, 32).addBox(
                -4, -12, -2, 8, 12, 4, new CubeDeformation(.25f)
        );
        torso.addOrReplaceChild("body", body, PartPose.ZERO);
        CubeListBuilder head = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8);
        if (layers) head.texOffs(32, 0).addBox(
                -4, -8, -4, 8, 8, 8, new CubeDeformation(.5f)
        );
        torso.addOrReplaceChild("head", head, PartPose.offset(0, -12, 0));
        // Slim arms are 3 wide instead of 4.
        int width = slim ? 3 : 4;
        for (boolean left : new boolean[] {false, true}) {
            String side = left ? "left" : "right";
            int u = left ? 32 : 40;
            int v = left ? 48 : 16;
            int overlayU = left ? 48 : 40;
            int overlayV = left ? 48 : 32;
            CubeListBuilder upper = CubeListBuilder.create()
                    .texOffs(u, v).addBox(-2, -2, -2, width, 6, 4);
            if (layers) upper.texOffs(overlayU, overlayV).addBox(
                    -2, -2, -2, width, 6, 4, new CubeDeformation(.25f)
            );
            // The right arm moves in by one unit when slim so its inner edge stays at -4, flush
            // with the body: wide it spans -8 to -4, slim it spans -7 to -4. The left arm starts
            // at +4 either way.
            PartDefinition arm = torso.addOrReplaceChild(
                    side + "_arm", upper,
                    PartPose.offset(left ? 6 : slim ? -5 : -6, -10, 0)
            );
            // The forearm samples v + 6, the lower half of the arm texture area. Its base box is
            // shrunk by 0.04 on X only.
            CubeListBuilder lower = CubeListBuilder.create()
                    .texOffs(u, v + 6).addBox(
                            -2, 0, -2, width, 6, 4, new CubeDeformation(-0.04f, 0, 0)
                    );
            if (layers) lower.texOffs(overlayU, overlayV + 6).addBox(
                    -2, 0, -2, width, 6, 4, new CubeDeformation(.21f, .25f, .25f)
            );
            arm.addOrReplaceChild(
                    side + "_forearm", lower, PartPose.offset(0, 4, 0)
            );
            // Legs attach to the root at hip height, 2 units either side of centre, so the torso
            // pose does not move them.
            CubeListBuilder leg = CubeListBuilder.create()
                    .texOffs(left ? 16 : 0, left ? 48 : 16)
                    .addBox(-2, 0, -2, 4, 12, 4);
            if (layers) leg.texOffs(0, left ? 48 : 32).addBox(
                    -2, 0, -2, 4, 12, 4, new CubeDeformation(.25f)
            );
            root.addOrReplaceChild(
                    side + "_leg", leg, PartPose.offset(left ? 2 : -2, 12, 0)
            );
        }
        return LayerDefinition.create(mesh, 64, 64);
    }
}

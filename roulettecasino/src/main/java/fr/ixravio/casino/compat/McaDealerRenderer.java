/*
 * Public entry point that draws table dealers with MCA skins. Construction loads the reflective
 * API and builds the SKIN model; the caller then runs prepare() to get a State and passes it to
 * submit(). prepare() keeps one Profile per dimension, position and preset in a 128-entry
 * least-recently-used cache, copies the animation input into a fresh State and resolves the
 * texture. Every stage routes errors to fail(), which disables that renderer for good and logs
 * only the first failure across all renderers.
 */
package fr.ixravio.casino.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import fr.ixravio.casino.BlackjackDealerModel;
import fr.ixravio.casino.DealerPlayAnimation;
import fr.ixravio.casino.GuideDealerPreview;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/** Renders table dealers with MCA villager skins and disables itself on the first failure. */
public final class McaDealerRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Weakly held, so renderers that are no longer referenced drop out; onClientLevel walks this
     * set to reset their caches.
     */
    private static final Set<McaDealerRenderer> ACTIVE =
            Collections.newSetFromMap(new WeakHashMap<>());
    // Only the first failure across all renderers is logged.
    private static boolean errorReported;

    /** Render state for one dealer. */
    public static final class State extends HumanoidRenderState {
        /**
         * A separate copy, so the caller's later changes to its motion do not alter a prepared
         * state.
         */
        public final BlackjackDealerModel.State motion = new BlackjackDealerModel.State();
        public boolean female;
        public float breastSize;
        /**
         * Set only by prepare and read by submit.
         */
        private Identifier texture;
    }

    private final McaDealerApi api;
    private final McaDealerModel base;
    /**
     * Once set, it is never cleared.
     */
    private boolean disabled;
    /**
     * Held weakly so the cache does not keep an old level reachable; compared by identity.
     */
    private WeakReference<Level> world = new WeakReference<>(null);
    /**
     * Access order makes get() refresh an entry, and once a put brings the size to 129 the least
     * recently used entry is evicted.
     */
    private final Map<GuideDealerPreview.ProfileKey, McaDealerApi.Profile> profiles =
            new LinkedHashMap<>(32, 0.75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<GuideDealerPreview.ProfileKey,
                        McaDealerApi.Profile> eldest) { return size() > 128; }
            };

    public McaDealerRenderer() {
        // Without MCA, both stay null with nothing logged, and prepare then returns null every
        // time.
        McaDealerApi resolvedApi = null;
        McaDealerModel resolvedBase = null;
        try {
            resolvedApi = McaDealerApi.load();
            if (resolvedApi != null) {
                resolvedBase = new McaDealerModel(resolvedApi, McaDealerModel.Kind.SKIN);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            fail(error);
        }
        this.api = resolvedApi;
        this.base = resolvedBase;
        // Registered even when MCA is absent or loading failed.
        ACTIVE.add(this);
    }

    /** Clears cached profiles of every renderer when the client level changes. */
    public static void onClientLevel(Level level) {
        for (McaDealerRenderer renderer : ACTIVE) {
            if (renderer.world.get() != level) {
                renderer.profiles.clear();
                renderer.world = new WeakReference<>(level);
            }
        }
    }

    public State prepare(Level level, BlockPos origin, BlackjackDealerModel.State motion,
            GuideDealerPreview.Preset preset) {
        if (disabled || api == null || base == null || level == null) return null;
        try {
            // The same identity check as in onClientLevel, so a level change is caught even if
            // that hook has not yet run for this renderer.
            if (world.get() != level) {
                profiles.clear();
                world = new WeakReference<>(level);
            }
            // Uses the same inputs as the API's seed, plus the preset, so one table can hold world
            // and preview dealers separately.
            GuideDealerPreview.ProfileKey key = new GuideDealerPreview.ProfileKey(
                    level.dimension().identifier().toString(), origin.asLong(), preset);
            McaDealerApi.Profile profile = profiles.get(key);
            if (profile == null) {
                // Creating a profile builds an entity and makes many reflective calls, so it runs
                // once per key until evicted or cleared.
                profile = api.profile(level, origin, preset);
                profiles.put(key, profile);
            }
            State state = new State();
            state.motion.ticks = motion.ticks;
            DealerPlayAnimation.Input source = motion.play;
            DealerPlayAnimation.Input target = state.motion.play;
            // Copied field by field into the state's own play input rather than sharing the
            // caller's object.
            target.kind = source.kind;
            target.time = source.time;
            target.bearing = source.bearing;
            target.watch = source.watch;
            target.watchBearing = source.watchBearing;
            target.watchTime = source.watchTime;
            target.mirror = source.mirror;
            state.ageInTicks = motion.ticks;
            // The texture is asked from the skin cache on every call; a null result returns null
            // without disabling, so a later frame can try again.
            state.texture = api.texture(profile);
            if (state.texture == null) return null;
            state.female = profile.female();
            state.breastSize = profile.breastSize();
            return state;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            fail(error);
            return null;
        }
    }

    public boolean submit(State state, PoseStack pose, SubmitNodeCollector collector, int light) {
        // A null state or a disabled renderer returns false, telling the caller nothing was drawn.
        if (state == null || disabled) return false;
        try {
            // Only the SKIN model is drawn, as a single cutout layer using the resolved texture.
            collector.submitModel(base, state, pose, RenderTypes.entityCutout(state.texture),
                    light, OverlayTexture.NO_OVERLAY, 0);
            return true;
        } catch (LinkageError | RuntimeException error) {
            fail(error);
            return false;
        }
    }

    /**
     * The disable is per instance, while the log flag is static, so the error is logged only once
     * for all renderers.
     */
    private void fail(Throwable error) {
        disabled = true;
        profiles.clear();
        if (!errorReported) {
            errorReported = true;
            // Unwraps reflective invocation failures so the log shows the exception MCA itself
            // threw.
            Throwable cause = error instanceof InvocationTargetException invocation
                    ? invocation.getCause() : error;
            LOGGER.error("IxraVio: MCA table dealer rendering could not be initialized; "
                    + "using the regular dealer", cause);
        }
    }
}

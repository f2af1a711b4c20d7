/*
 * Each client tick, this code scans the speaker block entities loaded on the client and picks the
 * nearest enabled one. It also spawns occasional note particles and decides whether speaker music
 * covers the player. When a speaker is in range, it mutes the music manager and fades the volume
 * by distance. It works out the track position from game time since the speaker's epoch. It keeps
 * one SynchronizedMusic in static state, replacing it when the timeline identity changes, or when
 * it has gone silent after a two-second grace period.
 */
package fr.ixravio.casinosound.client;

import fr.ixravio.casino.platform.CasinoClientPlatform;
import fr.ixravio.casino.platform.Services;
import fr.ixravio.casinosound.MusicTimeline;
import fr.ixravio.casinosound.SpeakerBlock;
import fr.ixravio.casinosound.SpeakerBlockEntity;

import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

public final class CasinoSoundClient {
    /**
     * Distances are in blocks but are compared squared, so the cutoff is 48 * 48 = 2304.
     */
    public static final double RANGE = 48;
    public static final double FULL_VOLUME_RANGE = 12;
    /**
     * The one sound instance this class owns; null while nothing plays.
     */
    private static SynchronizedMusic music;
    private static boolean covered;
    /**
     * System.nanoTime deadline before which an inactive sound is not restarted; 0 means no pending
     * wait.
     */
    private static long retryAt;

    private CasinoSoundClient() {}

    public static boolean suppressVanillaMusic() {
        return covered;
    }

    /**
     * Holder class, so the platform service is loaded only when music is first created.
     */
    private static final class Platform {
        static final CasinoClientPlatform INSTANCE = Services.load(CasinoClientPlatform.class);
    }

    /**
     * finish marks the instance cancelled before the sound manager stops it, so a stream still
     * opening in the background is closed.
     */
    private static void stop(Minecraft mc) {
        if (music != null) { music.finish(); mc.getSoundManager().stop(music); music = null; }
    }

    public static void tick(Minecraft mc) {
        Set<SpeakerBlockEntity> loaded = SpeakerBlockEntity.clientLoaded();
        // With no world or player, all state is reset and the set is cleared, so stale speakers
        // from a previous world are dropped.
        if (mc.level == null || mc.player == null) {
            covered = false;
            stop(mc);
            loaded.clear();
            retryAt = 0;
            return;
        }
        if (mc.isPaused()) return;
        double distance = Double.POSITIVE_INFINITY;
        SpeakerBlockEntity nearest = null;
        for (Iterator<SpeakerBlockEntity> iterator = loaded.iterator(); iterator.hasNext(); ) {
            SpeakerBlockEntity speaker = iterator.next();
            // Removed speakers and speakers from another level are pruned from the shared set;
            // disabled ones stay but are skipped.
            if (speaker.isRemoved() || speaker.getLevel() != mc.level) { iterator.remove(); continue; }
            if (!speaker.enabled() || speaker.epoch() < 0) continue;
            double d = mc.player.position().distanceToSqr(Vec3.atCenterOf(speaker.getBlockPos()));
            if (d < distance) { distance = d; nearest = speaker; }
            // Staggered by position hash so that nearby speakers emit one note every 32 ticks
            // each, not all on the same tick.
            if (d < 32 * 32 && Math.floorMod(mc.level.getGameTime() + speaker.getBlockPos().asLong(), 32) == 0) {
                Direction face = speaker.getBlockState().getValue(SpeakerBlock.FACING);
                Vec3 pos = Vec3.atCenterOf(speaker.getBlockPos());
                // Spawns slightly in front of the facing side, with a random first parameter
                // between 0 and 23/24.
                mc.level.addParticle(ParticleTypes.NOTE, pos.x + face.getStepX() * 0.34, pos.y + 0.12, pos.z + face.getStepZ() * 0.34, mc.level.getRandom().nextInt(24) / 24.0, 0, 0);
            }
        }
        covered = nearest != null && distance < RANGE * RANGE;
        // Out of range: stop and clear the retry wait, so a return into range starts immediately.
        if (!covered) { stop(mc); retryAt = 0; return; }
        mc.getMusicManager().stopPlaying();
        // Smoothstep fade between full-volume range and the edge of the range
        double linear = Math.clamp((Math.sqrt(distance) - FULL_VOLUME_RANGE) / (RANGE - FULL_VOLUME_RANGE), 0, 1);
        float volume = (float) (0.7 * (1 - linear * linear * (3 - 2 * linear)));
        // Game ticks since the speaker's epoch, converted to milliseconds
        MusicTimeline.Phase phase = MusicTimeline.at((mc.level.getGameTime() - nearest.epoch()) * 50, nearest.seed());
        // A new track, cycle, epoch or seed means the playing stream is at the wrong place, so it
        // is replaced.
        boolean changed = music == null || music.track != phase.track() || music.cycle != phase.cycle()
            || music.epoch != nearest.epoch() || music.seed != nearest.seed();
        if (changed) {
            stop(mc);
            music = Platform.INSTANCE.music(phase, nearest.epoch(), nearest.seed(), volume);
            mc.getSoundManager().play(music);
            // Grace period so the freshly queued sound has time to become active before it is
            // judged dead.
            retryAt = System.nanoTime() + 2_000_000_000L;
        } else if (System.nanoTime() > retryAt && !mc.getSoundManager().isActive(music)) {
            stop(mc);
            music = Platform.INSTANCE.music(phase, nearest.epoch(), nearest.seed(), volume);
            mc.getSoundManager().play(music);
            retryAt = System.nanoTime() + 2_000_000_000L;
        }
        // Updated every tick, so any later restart seeks to the current offset and fades toward
        // the current volume.
        music.target(volume);
        music.phase(phase);
    }
}

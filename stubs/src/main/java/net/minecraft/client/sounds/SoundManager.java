// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays sound instances. A sound event is looked
// up in the assets/<namespace>/sounds.json files; its first sound's stream is asked from the instance's stream hook
// when sounds.json marks it "stream" (else from the sound library, as a whole-file buffer would be) and then read
// every tick, one tick's worth of audio at a time, until it ends, fails or is stopped. Nothing is heard.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>(); // every instance asked to play, in order
    private final ResourceManager resources;
    private final SoundBufferLibrary library;
    private final Map<String, Map<String, Sound>> registry = new HashMap<>(); // namespace -> event path -> sound
    private final Map<SoundInstance, Channel> playing = new LinkedHashMap<>();

    private static final class Channel {
        final CompletableFuture<AudioStream> stream;
        long bytesRead;
        Channel(CompletableFuture<AudioStream> stream) { this.stream = stream; }
        void close() { stream.thenAccept(s -> { try { s.close(); } catch (IOException ignored) { } }); }
    }

    public SoundManager(ResourceManager resources) {
        this.resources = resources;
        this.library = new SoundBufferLibrary(resources);
    }

    public void play(SoundInstance sound) {
        played.add(sound);
        if (playing.containsKey(sound) || !sound.canPlaySound()) return;
        if (sound.getVolume() <= 0.0F && !sound.canStartSilent()) return;
        Sound file = sounds(sound.getIdentifier().getNamespace()).get(sound.getIdentifier().getPath());
        if (file == null) return; // an event no sounds.json names plays nothing
        playing.put(sound, new Channel(file.shouldStream() ? sound.getStream(library, file, sound.isLooping())
                : library.getStream(file.getPath(), sound.isLooping())));
    }

    public boolean isActive(SoundInstance sound) { return playing.containsKey(sound); }

    /** Host-internal: the stream a playing instance is read from (waits for it to open), or null if it is not playing. */
    public AudioStream stream(SoundInstance sound) {
        Channel channel = playing.get(sound);
        return channel == null ? null : channel.stream.join();
    }

    public void stop(SoundInstance sound) {
        Channel channel = playing.remove(sound);
        if (channel != null) channel.close();
    }

    /** One client tick: ticks the tickable sounds and reads each open stream. */
    public void tick() {
        for (Iterator<Map.Entry<SoundInstance, Channel>> it = playing.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SoundInstance, Channel> entry = it.next();
            Channel channel = entry.getValue();
            boolean ended = false;
            if (entry.getKey() instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                ended = tickable.isStopped();
            }
            if (!ended && channel.stream.isDone()) {
                try {
                    AudioStream stream = channel.stream.join();
                    var format = stream.getFormat();
                    int bytes = Math.max(format.getFrameSize(), (int) (format.getSampleRate() / 20) * format.getFrameSize());
                    int got = stream.read(bytes).remaining();
                    channel.bytesRead += got;
                    ended = got == 0;
                } catch (RuntimeException | IOException e) {
                    ended = true; // the stream could not be opened or read
                }
            }
            if (ended) {
                it.remove();
                channel.close();
            }
        }
    }

    // The sounds a namespace's sounds.json files name: event path -> its first sound ("name" or plain string).
    private Map<String, Sound> sounds(String namespace) {
        return registry.computeIfAbsent(namespace, ns -> {
            Map<String, Sound> found = new HashMap<>();
            for (Resource resource : resources.getResourceStack(Identifier.fromNamespaceAndPath(ns, "sounds.json"))) {
                try (Reader reader = resource.openAsReader()) {
                    for (Map.Entry<String, JsonElement> event : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        var list = event.getValue().getAsJsonObject().getAsJsonArray("sounds");
                        if (list == null || list.isEmpty()) continue;
                        JsonElement first = list.get(0);
                        String name = first.isJsonObject() ? ((JsonObject) first).get("name").getAsString() : first.getAsString();
                        boolean stream = first.isJsonObject() && ((JsonObject) first).has("stream") && ((JsonObject) first).get("stream").getAsBoolean();
                        found.put(event.getKey(), new Sound(name.contains(":") ? Identifier.parse(name) : Identifier.fromNamespaceAndPath(ns, name), stream));
                    }
                } catch (IOException | RuntimeException ignored) { } // an unreadable file names nothing
            }
            return found;
        });
    }
}

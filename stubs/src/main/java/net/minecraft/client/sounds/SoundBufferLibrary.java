// Stand-in for Minecraft's net.minecraft.client.sounds.SoundBufferLibrary: opens sound files from the resources.
// There is no decoder in the stand-in: a file streams its bytes as they are (16-bit stereo at 44100 Hz).
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class SoundBufferLibrary {
    private final ResourceManager resources;

    public SoundBufferLibrary(ResourceManager resources) { this.resources = resources; }

    public CompletableFuture<AudioStream> getStream(Identifier file, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            // Reads the whole resource into memory before the future completes, where Minecraft's
            // library decodes Ogg Vorbis as it is read; looping here just rewinds the raw bytes.
            try (InputStream in = resources.open(file)) {
                ByteBuffer data = ByteBuffer.wrap(in.readAllBytes());
                return new AudioStream() {
                    private final AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
                    @Override public AudioFormat getFormat() { return format; }
                    @Override public ByteBuffer read(int size) {
                        if (looping && !data.hasRemaining()) data.rewind();
                        ByteBuffer block = data.slice(data.position(), Math.min(size, data.remaining()));
                        data.position(data.position() + block.remaining());
                        return block;
                    }
                    @Override public void close() {}
                };
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }
}

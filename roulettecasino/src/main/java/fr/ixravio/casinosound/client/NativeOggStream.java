/*
 * Decodes an in-memory Ogg Vorbis file with stb_vorbis into signed 16-bit little-endian PCM for
 * the game's audio stream interface. The compressed bytes are copied into native memory that the
 * decoder reads from, so both live until close, which frees them and leaves later reads empty.
 */
package fr.ixravio.casinosound.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class NativeOggStream implements AudioStream {
    private ByteBuffer compressed;
    private long decoder;
    private final AudioFormat format;
    private final int samples;

    public NativeOggStream(byte[] bytes) throws IOException {
        // Off-heap buffer, freed only in close; the decoder keeps reading from it.
        compressed = MemoryUtil.memAlloc(bytes.length);
        compressed.put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            decoder = STBVorbis.stb_vorbis_open_memory(compressed, error, null);
            if (decoder == 0) throw new IOException("Vorbis open failed: " + error.get(0));
            STBVorbisInfo info = STBVorbis.stb_vorbis_get_info(decoder, STBVorbisInfo.malloc(stack));
            format = new AudioFormat(info.sample_rate(), 16, info.channels(), true, false);
            samples = STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
        } catch (IOException | RuntimeException | Error e) {
            close();
            throw e;
        }
    }

    public int totalSamples() { return samples; }

    public void seekMs(long milliseconds) throws IOException {
        // Converts to a sample index clamped to [0, samples - 1]; for example, 1500 ms at 44100 Hz
        // gives 66150.
        int sample = (int)Math.min(Math.max(0, samples - 1), Math.max(0, milliseconds) * format.getSampleRate() / 1000.0);
        if (decoder != 0 && !STBVorbis.stb_vorbis_seek(decoder, sample)) throw new IOException("Vorbis seek failed at " + sample);
    }

    @Override public AudioFormat getFormat() { return format; }

    @Override
    public ByteBuffer read(int bytes) {
        int frame = format.getFrameSize();
        // Rounds the request down to whole frames, with at least one frame; for stereo 16-bit
        // (4-byte frames), 4098 bytes becomes 4096.
        ByteBuffer pcm = BufferUtils.createByteBuffer(Math.max(frame, bytes / frame * frame));
        if (decoder == 0) { pcm.limit(0); return pcm; }
        // Returns the number of frames decoded per channel; 0 at the end of the stream gives an
        // empty buffer.
        int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, format.getChannels(), pcm.asShortBuffer());
        pcm.limit(frames * frame);
        return pcm;
    }

    @Override
    public void close() {
        // Zeroing the handles makes a repeated close do nothing.
        if (decoder != 0) { STBVorbis.stb_vorbis_close(decoder); decoder = 0; }
        if (compressed != null) { MemoryUtil.memFree(compressed); compressed = null; }
    }
}

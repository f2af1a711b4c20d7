// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound to play. Its stream comes
// from a loader hook: Fabric's getAudioStream(library, file, looping) or NeoForge's getStream(library, sound, looping);
// the sound manager calls getStream, whose default asks getAudioStream, whose default asks the library.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    Identifier getIdentifier();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();

    default boolean canStartSilent() { return false; }
    default boolean canPlaySound() { return true; }

    default CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary library, Identifier file, boolean looping) {
        return library.getStream(file, looping);
    }

    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        return getAudioStream(library, sound.getPath(), looping);
    }
}

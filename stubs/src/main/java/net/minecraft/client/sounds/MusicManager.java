// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: the game's own background music (none plays here).
package net.minecraft.client.sounds;

public class MusicManager {
    public int stops; // how often the game's music was told to stop

    public void stopPlaying() { stops++; }
}

// Stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound: one file a sound event plays
// (named "ns:name" in sounds.json, read from assets/ns/sounds/name.ogg).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public class Sound {
    private final Identifier location;
    private final boolean stream; // "stream": true in sounds.json: played through the instance's stream hook

    public Sound(Identifier location, boolean stream) { this.location = location; this.stream = stream; }

    public boolean shouldStream() { return stream; }

    /** The file: the name under sounds/, with .ogg. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }
}

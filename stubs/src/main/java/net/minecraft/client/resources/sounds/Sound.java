// Stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound: one file a sound event plays
// (named "ns:name" in sounds.json, read from assets/ns/sounds/name.ogg).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public class Sound {
    private final Identifier location;

    public Sound(Identifier location) { this.location = location; }

    /** The file: the name under sounds/, with .ogg. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }
}

/*
 * Serializable pair of a player UUID string and a name, normalized so a stored instance has an
 * empty or parseable id, an empty name whenever the id is invalid or either part was null, and a
 * name of at most 64 characters.
 */
package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/** A displayable player identity that survives after the player entity disconnects. */
public record CasinoPlayerDisplay(String id, String name) {
    public static final CasinoPlayerDisplay EMPTY = new CasinoPlayerDisplay("", "");
    public static final Codec<CasinoPlayerDisplay> CODEC =
            RecordCodecBuilder.create(inst -> inst.group(
                    Codec.STRING.optionalFieldOf("id", "").forGetter(CasinoPlayerDisplay::id),
                    Codec.STRING.optionalFieldOf("name", "").forGetter(CasinoPlayerDisplay::name)
            ).apply(inst, CasinoPlayerDisplay::new));

    public CasinoPlayerDisplay {
        if (id == null || name == null) {
            id = "";
            name = "";
        }
        // An id that is not a UUID clears the name as well, so a name is never kept without a
        // valid id.
        try {
            if (!id.isEmpty()) UUID.fromString(id);
        } catch (IllegalArgumentException ignored) {
            id = "";
            name = "";
        }
        // Names longer than 64 characters keep only their first 64.
        if (name.length() > 64) name = name.substring(0, 64);
    }

    public static CasinoPlayerDisplay of(Player player) {
        return player == null ? EMPTY
                : new CasinoPlayerDisplay(player.getUUID().toString(), player.getName().getString());
    }
}

/*
 * Immutable machine name and number. In the codec both fields are optional, defaulting to "" and
 * 0.
 */
package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Name and number of a casino machine. */
public record CasinoMachineIdentity(String name, int number) {
    public static final CasinoMachineIdentity EMPTY = new CasinoMachineIdentity("", 0);
    public static final Codec<CasinoMachineIdentity> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.optionalFieldOf("name", "")
                            .forGetter(CasinoMachineIdentity::name),
                    Codec.INT.optionalFieldOf("number", 0)
                            .forGetter(CasinoMachineIdentity::number))
                    .apply(instance, CasinoMachineIdentity::new));

    /**
     * Checks run before stripping and count UTF-16 chars. Null, more than 64 chars, a negative
     * number, an ISO control character or a section sign all throw. An accepted name is then
     * stripped, so "  Red  " becomes "Red". Values decoded by CODEC go through this constructor
     * too.
     */
    public CasinoMachineIdentity {
        if (name == null || name.length() > 64 || number < 0
                || name.codePoints().anyMatch(code ->
                        Character.isISOControl(code) || code == '\u00a7')) {
            throw new IllegalArgumentException(
                    "machine name must be at most 64 characters, without control or formatting codes");
        }
        name = name.strip();
    }
}

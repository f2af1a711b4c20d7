// Stand-in for Minecraft's net.minecraft.resources.Identifier (namespace:path id): only the members the mod calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.codec.StreamCodec;

public final class Identifier implements Comparable<Identifier> {
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(s -> {
        Identifier id = tryParse(s);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid identifier: " + s);
    }, Identifier::toString);
    // Written as a VarInt byte length followed by the UTF-8 text of "namespace:path".
    public static final StreamCodec<ByteBuf, Identifier> STREAM_CODEC = StreamCodec.of((buf, id) -> {
        byte[] b = id.toString().getBytes(StandardCharsets.UTF_8);
        int n = b.length;
        while ((n & ~0x7F) != 0) { buf.writeByte(n & 0x7F | 0x80); n >>>= 7; }
        buf.writeByte(n);
        buf.writeBytes(b);
    }, buf -> {
        int n = 0, shift = 0, b;
        do { b = buf.readByte(); n |= (b & 0x7F) << shift; shift += 7; } while ((b & 0x80) != 0 && shift < 35);
        // The only length check here is against the readable bytes. The game reads an identifier
        // as a UTF-8 string capped at 32767 characters.
        if (n < 0 || n > buf.readableBytes()) throw new IllegalArgumentException("Bad identifier length " + n);
        byte[] bytes = new byte[n];
        buf.readBytes(bytes);
        return parse(new String(bytes, StandardCharsets.UTF_8));
    });

    private final String namespace, path;

    private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, false) || !valid(path, true))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }

    /** "ns:path", or "path" in the minecraft namespace; throws on invalid text. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? fromNamespaceAndPath("minecraft", text)
                : fromNamespaceAndPath(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier tryParse(String text) {
        if (text == null) return null;
        try { return parse(text); } catch (IllegalArgumentException e) { return null; }
    }

    private static boolean valid(String s, boolean path) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/')) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}

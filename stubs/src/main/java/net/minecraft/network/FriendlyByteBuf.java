// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty ByteBuf with var-int and UTF-8 string helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.codec.ByteBufCodecs;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int value) { ByteBufCodecs.VAR_INT.encode(this, value); return this; }
    public int readVarInt() { return ByteBufCodecs.VAR_INT.decode(this); }

    /** Length-prefixed UTF-8; a string longer than maxLength characters is refused. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // This stub throws IllegalArgumentException here, while Minecraft throws netty's
        // EncoderException for text over maxLength.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int size = readVarInt();
        // Each read failure here throws IllegalStateException, while Minecraft throws netty's
        // DecoderException.
        if (size < 0 || size > maxLength * 3) throw new IllegalStateException("Bad string length " + size + " (max " + maxLength * 3 + " bytes)");
        if (size > readableBytes()) throw new IllegalStateException("String of " + size + " bytes, only " + readableBytes() + " readable");
        byte[] bytes = new byte[size];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalStateException("String too long (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}

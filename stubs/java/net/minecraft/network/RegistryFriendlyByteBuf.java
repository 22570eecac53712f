// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (not the game): VarInts and length-limited UTF-8 over a Netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.RegistryAccess;

/**
 * Wraps a ByteBuf where the game's class extends FriendlyByteBuf, itself a ByteBuf, so only these
 * methods exist.
 */
public class RegistryFriendlyByteBuf {
    private final ByteBuf buffer;
    private final RegistryAccess registries;

    public RegistryFriendlyByteBuf(ByteBuf buffer, RegistryAccess registries) { this.buffer = buffer; this.registries = registries; }

    public RegistryAccess registryAccess() { return registries; }
    public int readableBytes() { return buffer.readableBytes(); }
    public boolean release() { return buffer.release(); }

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { buffer.writeByte(value & 0x7F | 0x80); value >>>= 7; }
        buffer.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0, shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Refuses a string of more than maxLength characters, as the reader does. */
    public RegistryFriendlyByteBuf writeUtf(String text, int maxLength) {
        // Errors here and in readUtf are IllegalArgumentException and IllegalStateException, where
        // the game throws Netty's EncoderException and DecoderException.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buffer.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed");
        String text = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}

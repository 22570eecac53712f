/*
 * Defines the two custom payloads of the quarorix channel, Request and Response, plus a client
 * callback for responses that can be replaced. Each payload carries an int token written as a
 * VarInt and a UTF string body, with a separate length cap for each direction.
 */
package dev.quarorix;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class Protocol {
    /**
     * Starts as a no-op until client code assigns a receiver for incoming responses.
     */
    public static Consumer<Response> clientReceiver = response -> {};

    public record Request(int token, String body) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("quarorix", "request"));
        /**
         * Request bodies are capped at 30,000 characters on both write and read, so a longer
         * string fails to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buffer, value) -> { buffer.writeVarInt(value.token); buffer.writeUtf(value.body, 30_000); },
                buffer -> new Request(buffer.readVarInt(), buffer.readUtf(30_000)));
        public Type<Request> type() { return TYPE; }
    }

    public record Response(int token, String body) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Response> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("quarorix", "response"));
        /**
         * Response bodies may reach 200,000 characters, a larger limit than requests.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = StreamCodec.of(
                (buffer, value) -> { buffer.writeVarInt(value.token); buffer.writeUtf(value.body, 200_000); },
                buffer -> new Response(buffer.readVarInt(), buffer.readUtf(200_000)));
        public Type<Response> type() { return TYPE; }
    }
}

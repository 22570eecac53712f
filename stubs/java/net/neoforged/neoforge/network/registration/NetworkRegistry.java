// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (not the loader): the registered
// payload channels; a payload goes through its codec into a Netty buffer and out again when it is delivered.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Channel(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toServer, boolean optional) {}

    private static final Map<ResourceLocation, Channel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, boolean toServer, boolean optional) {
        if (CHANNELS.putIfAbsent(type.id(), new Channel(codec, handler, toServer, optional)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    /** The channels a client with the mods has. */
    public static Set<ResourceLocation> channels() { return Set.copyOf(CHANNELS.keySet()); }

    /** Encodes the payload now; the returned task decodes and handles it (run it on the next tick). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Runnable encode(CustomPacketPayload payload, boolean toServer, IPayloadContext receiver) {
        Channel channel = CHANNELS.get(payload.type().id());
        if (channel == null || channel.toServer() != toServer)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        ((StreamCodec) channel.codec()).encode(buffer, payload);
        return () -> {
            try {
                Object received = channel.codec().decode(buffer);
                ((IPayloadHandler) channel.handler()).handle(received, receiver);
            } finally {
                buffer.release();
            }
        };
    }
}

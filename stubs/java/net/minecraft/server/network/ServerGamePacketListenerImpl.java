// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (not the game): a player's
// connection, which carries a payload channel only when both sides registered it; payloads arrive on the next tick.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    private final Set<ResourceLocation> channels;
    private final Queue<Runnable> pending = new ArrayDeque<>();
    private IPayloadContext client;

    public ServerGamePacketListenerImpl(Set<ResourceLocation> channels) { this.channels = Set.copyOf(channels); }

    /** The context the client's handlers see. */
    public void bind(IPayloadContext client) { this.client = client; }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    public void sendToClient(CustomPacketPayload payload) { pending.add(NetworkRegistry.encode(payload, false, client)); }

    /** Delivers what was sent before this tick. */
    public void tick() {
        for (int n = pending.size(); n > 0; n--) pending.poll().run();
    }
}

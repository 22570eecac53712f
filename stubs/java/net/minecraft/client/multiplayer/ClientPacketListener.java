// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (not the game): the client's connection, knowing which payload channels both sides registered;
// it sends payloads to the server.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    private final Set<ResourceLocation> channels;
    private final Consumer<CustomPacketPayload> server;

    /** server takes what this client sends. */
    public ClientPacketListener(Set<ResourceLocation> channels, Consumer<CustomPacketPayload> server) {
        this.channels = Set.copyOf(channels);
        this.server = server;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    /** Sending on a channel the connection lacks fails. */
    public void send(CustomPacketPayload payload) {
        if (!hasChannel(payload.type())) throw new IllegalStateException("Channel " + payload.type().id() + " is missing on the connection");
        server.accept(payload);
    }
}

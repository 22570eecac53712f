// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (not the game): the client's connection, knowing which payload channels both sides registered.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    private final Set<ResourceLocation> channels;

    public ClientPacketListener(Set<ResourceLocation> channels) { this.channels = Set.copyOf(channels); }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }
}

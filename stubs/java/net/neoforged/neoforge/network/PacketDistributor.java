// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (not the loader): sends a payload over a
// player's connection, or the client's to the server; sending on a channel the connection lacks fails.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (!player.connection.hasChannel(payload.type())) throw new IllegalStateException("Channel " + payload.type().id() + " is missing on " + player.getGameProfile().getName() + "'s connection");
        player.connection.sendToClient(payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft.getInstance().getConnection().send(payload);
    }
}

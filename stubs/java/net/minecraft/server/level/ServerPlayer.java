// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (not the game): a joined player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final Consumer<Component> chat;

    /**
     * Takes a connection and chat sink, no level; the game's constructor takes server, level,
     * profile and client information.
     */
    public ServerPlayer(MinecraftServer server, GameProfile profile, ServerGamePacketListenerImpl connection, Consumer<Component> chat) {
        super(profile);
        this.server = server; this.connection = connection; this.chat = chat;
    }

    public MinecraftServer getServer() { return server; }
    public boolean hasPermissions(int level) { return server.getPlayerList().getOpLevel(getGameProfile()) >= level; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getGameProfile().getName(), server.getPlayerList().getOpLevel(getGameProfile()), chat);
    }
}

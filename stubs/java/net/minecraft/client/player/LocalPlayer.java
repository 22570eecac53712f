// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (not the game): the client's own player, its connection and the op level the server gave it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private int permissionLevel;

    public LocalPlayer(GameProfile profile, ClientPacketListener connection) {
        super(profile);
        this.connection = connection;
    }

    public void setPermissionLevel(int level) { permissionLevel = level; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }
}

// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (not the game): joined players and op levels.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final int opLevel;

    /** opLevel is what op() grants. */
    public PlayerList(MinecraftServer server, int opLevel) { this.server = server; this.opLevel = opLevel; }

    public MinecraftServer getServer() { return server; }
    /**
     * Returns a copy, unlike Minecraft, whose PlayerList hands out its live list of players.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().getName().equals(name)).findFirst().orElse(null);
    }
    public void add(ServerPlayer player) { players.add(player); }
    public void remove(ServerPlayer player) { players.remove(player); }
    public void op(GameProfile profile) { ops.put(profile.getId(), opLevel); }
    public void op(GameProfile profile, int level) { if (level > 0) ops.put(profile.getId(), level); else ops.remove(profile.getId()); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
}

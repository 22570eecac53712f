// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (not the game): who runs a command, with what
// permission level, and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String name;
    private final int permission;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String name, int permission, Consumer<Component> output) {
        this.server = server; this.player = player; this.name = name; this.permission = permission; this.output = output;
    }

    public boolean hasPermission(int level) { return permission >= level; }
    public CommandSourceStack withPermission(int level) { return new CommandSourceStack(server, player, name, level, output); }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return name; }
    /**
     * The broadcast flag is ignored; in the game it also tells operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { output.accept(message.get()); }
    /**
     * Failures get a text prefix here, not the game's red colour.
     */
    public void sendFailure(Component message) { output.accept(Component.literal("[error] " + message.getString())); }
}

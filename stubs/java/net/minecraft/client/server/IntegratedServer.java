// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer (not the game): never exists here, the server always counts as remote.
package net.minecraft.client.server;

public final class IntegratedServer {
    private IntegratedServer() {}
}

// Stand-in for Minecraft's net.minecraft.server.packs.repository.KnownPack (not the game): a pack the client may already have.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}

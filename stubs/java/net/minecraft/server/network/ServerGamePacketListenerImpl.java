// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (not the game): a player's
// connection, which carries a payload channel only when both sides registered it; payloads in either direction, and
// the recipes the server syncs, go through a buffer and arrive on the next tick.
package net.minecraft.server.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    private final Set<ResourceLocation> channels;
    private final Queue<Runnable> pending = new ArrayDeque<>();
    private IPayloadContext client, server;
    private Consumer<RecipeManager> recipes;

    public ServerGamePacketListenerImpl(Set<ResourceLocation> channels) { this.channels = Set.copyOf(channels); }

    /** The contexts the client's and the server's handlers see, and where the client takes synced recipes (null: nowhere). */
    public void bind(IPayloadContext client, IPayloadContext server, Consumer<RecipeManager> recipes) {
        this.client = client;
        this.server = server;
        this.recipes = recipes;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    public void sendToClient(CustomPacketPayload payload) { pending.add(NetworkRegistry.encode(payload, false, client)); }

    /** A payload the client sent. */
    public void receive(CustomPacketPayload payload) { pending.add(NetworkRegistry.encode(payload, true, server)); }

    /** Writes the recipes with Recipe.STREAM_CODEC; the client's recipe manager is replaced by what it reads back. */
    public void sendRecipes(Collection<RecipeHolder<?>> all) {
        if (recipes == null) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        buffer.writeVarInt(all.size());
        for (RecipeHolder<?> holder : all) {
            buffer.writeUtf(holder.id().toString(), 32767);
            Recipe.STREAM_CODEC.encode(buffer, holder.value());
        }
        pending.add(() -> {
            Map<ResourceLocation, RecipeHolder<?>> read = new LinkedHashMap<>();
            for (int n = buffer.readVarInt(); n > 0; n--) {
                ResourceLocation id = ResourceLocation.parse(buffer.readUtf(32767));
                read.put(id, new RecipeHolder<>(id, Recipe.STREAM_CODEC.decode(buffer)));
            }
            buffer.release();
            recipes.accept(new RecipeManager(read));
        });
    }

    /** Delivers what was sent before this tick. */
    public void tick() {
        for (int n = pending.size(); n > 0; n--) pending.poll().run();
    }
}

// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (not the game): packs, resources, recipes, players,
// commands and ticks of a dedicated server without a world.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Has no world, thread or network, so every call runs on the caller's thread, where the game runs
 * its own server thread.
 */
public class MinecraftServer {
    private final PackRepository packRepository;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(this);
    private final Consumer<Component> console;
    private ResourceManager resources = new ResourceManager(PackType.SERVER_DATA, List.of());
    private RecipeManager recipes = new RecipeManager();
    private volatile boolean halted;

    /** opLevel is what the op command grants; console replies go to console. */
    public MinecraftServer(PackRepository packRepository, int opLevel, Consumer<Component> console) {
        this.packRepository = packRepository;
        this.playerList = new PlayerList(this, opLevel);
        this.console = console;
    }

    /** Registers the commands, finds the packs, loads the data and posts ServerStartedEvent. */
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        packRepository.reload();
        reloadResources(packRepository.getSelectedIds()).join();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Selects the packs, opens them as one snapshot, reloads the recipes and syncs every player. */
    public CompletableFuture<Void> reloadResources(Collection<String> selected) {
        // All work is done before returning, so the future is already complete; the game's reload
        // loads on worker threads and completes later.
        try {
            packRepository.setSelected(selected);
            List<PackResources> opened = new ArrayList<>();
            for (Pack pack : packRepository.getSelectedPacks()) opened.add(pack.open());
            ResourceManager next = new ResourceManager(PackType.SERVER_DATA, opened);
            RecipeManager loaded = RecipeManager.load(next);
            ResourceManager old = resources;
            resources = next;
            recipes = loaded;
            old.close();
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
            for (ServerPlayer player : playerList.getPlayers()) player.connection.sendRecipes(recipes.getRecipes());
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * A player joins; a client with the mods has every registered payload channel, a vanilla one none. client is the
     * context its handlers see, recipes where it takes the synced recipes (null for none).
     */
    public ServerPlayer login(String name, boolean modded, Consumer<Component> chat, IPayloadContext client, Consumer<RecipeManager> clientRecipes) {
        GameProfile profile = profile(name);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(modded ? NetworkRegistry.channels() : Set.of());
        ServerPlayer player = new ServerPlayer(this, profile, connection, chat);
        connection.bind(client, () -> player, clientRecipes);
        playerList.add(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, player));
        connection.sendRecipes(recipes.getRecipes());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** An offline-mode player's profile: ops can be given before the player joins. */
    public static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public void logout(ServerPlayer player) {
        playerList.remove(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerPlayer player : playerList.getPlayers()) player.connection.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, "Server", 4, console); }
    /**
     * Only sets the flag: nothing stops, and waitForShutdown is ignored, whereas the game's halt
     * stops the running server and, when asked, waits for its thread.
     */
    public void halt(boolean waitForShutdown) { halted = true; }
    public boolean isHalted() { return halted; }
    public ServerLevel overworld() { return overworld; }
    /**
     * Always the built-in registries; the game returns layered registries that include the
     * data-pack ones.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public PackRepository getPackRepository() { return packRepository; }
    public ResourceManager getResourceManager() { return resources; }
    public RecipeManager getRecipeManager() { return recipes; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
}

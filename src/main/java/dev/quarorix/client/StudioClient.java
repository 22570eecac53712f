/*
 * Client entry point: registers the F8 key that opens the library screen, listens to tick, logout
 * and recipe-update events, and installs the receiver for server responses. Screens send JSON
 * through request, which keeps a single outstanding callback keyed by token. The receiver handles
 * "open" and "generated-recipes" messages itself and hands any other reply to the pending callback
 * only when its token matches. generatedDisabled is shared state: filled from server messages,
 * cleared on logout and passed to CreateBrewingSource.refresh when there is no integrated server.
 */
package dev.quarorix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.quarorix.Protocol;
import dev.quarorix.client.jei.CompatEditSmoke;
import dev.quarorix.client.jei.JeiSmoke;
import dev.quarorix.compat.CreateBrewingSource;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@Mod(value = "quarorix", dist = Dist.CLIENT)
public final class StudioClient {
    /**
     * nextToken counts every sent request; pendingToken is the latest one, so a reply to an older
     * request that arrives after a newer request is dropped.
     */
    private static int nextToken, pendingToken;
    /**
     * Holds one callback only; a new request replaces it, and it is cleared before being invoked
     * so it runs at most once.
     */
    private static Consumer<JsonObject> pending;
    /**
     * Replaced as a whole, never changed in place; both assignments store immutable sets.
     */
    public static Set<String> generatedDisabled = Set.of();
    private static final KeyMapping OPEN = new KeyMapping("key.quarorix.open", GLFW.GLFW_KEY_F8, "key.categories.quarorix");

    public StudioClient(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN));
        NeoForge.EVENT_BUS.addListener(this::tick);
        // Cleared on logout so the next server does not inherit the previous server's set.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> generatedDisabled = Set.of());
        // Runs at HIGHEST priority, skipping cancelled events; the refresh happens only on remote
        // servers, since with an integrated server getSingleplayerServer is non-null.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RecipesUpdatedEvent.class, event -> {
            var level = Minecraft.getInstance().level;
            if (level != null && Minecraft.getInstance().getSingleplayerServer() == null)
                CreateBrewingSource.refresh(level, generatedDisabled);
        });

        Protocol.clientReceiver = response -> {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (json.get("kind").getAsString().equals("open")) { open(); return; }
            if (json.get("kind").getAsString().equals("generated-recipes")) {
                HashSet<String> ids = new HashSet<>();
                json.getAsJsonArray("disabled").forEach(id -> ids.add(id.getAsString()));
                generatedDisabled = Set.copyOf(ids);
                var level = Minecraft.getInstance().level;
                if (level != null && Minecraft.getInstance().getSingleplayerServer() == null)
                    CreateBrewingSource.refresh(level, generatedDisabled);
                return;
            }
            // Token check example: requests 4 and 5 are sent, then the reply to 4 arrives;
            // pendingToken is 5, so the reply is ignored and the callback stays waiting.
            if (response.token() == pendingToken && pending != null) {
                var handler = pending;
                pending = null;
                handler.accept(json);
            }
        };
    }

    private void tick(ClientTickEvent.Post event) {
        // Development self-tests, switched on by system properties.
        if (Boolean.getBoolean("quarorix.networkSmoke")) NetworkSmokeClient.tick();
        // When both are on, UI self-tests wait until the network self-test reports done; exactly
        // one UI test runs, picked in the order listed.
        if (Boolean.getBoolean("quarorix.uiSmoke")
                && (!Boolean.getBoolean("quarorix.networkSmoke") || NetworkSmokeClient.done)) {
            if (Boolean.getBoolean("quarorix.transferSmoke")) TransferUiSmoke.tick();
            else if (Boolean.getBoolean("quarorix.jeiFallbackSmoke")) ClientSmoke.tick();
            else if (Boolean.getBoolean("quarorix.compatFixSmoke")) CompatEditSmoke.tick();
            else JeiSmoke.tick();
        }
        while (OPEN.consumeClick()) if (Minecraft.getInstance().player != null) open();
    }

    public static void open() { Minecraft.getInstance().setScreen(new LibraryScreen()); }

    /**
     * Local failures are reported synchronously through the same callback as a kind "error" object
     * with a message, and nothing is sent; server replies arrive later through clientReceiver.
     */
    public static void request(JsonObject json, Consumer<JsonObject> callback) {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null || !connection.hasChannel(Protocol.Request.TYPE)) {
            JsonObject error = new JsonObject();
            error.addProperty("kind", "error");
            error.addProperty("message", "На сервере нет совместимого Recipe Studio.");
            callback.accept(error);
            return;
        }
        String body = json.toString();
        // The limit is on UTF-8 bytes, not characters: Cyrillic letters take two bytes each, so
        // about 15000 of them already reach it.
        if (body.getBytes(StandardCharsets.UTF_8).length > 30000) {
            JsonObject error = new JsonObject();
            error.addProperty("kind", "error");
            error.addProperty("message", "Рецепт превышает лимит сетевого редактора: 30 КБ.");
            callback.accept(error);
            return;
        }
        // Pre-increment makes the first token 1.
        pendingToken = ++nextToken;
        pending = callback;
        PacketDistributor.sendToServer(new Protocol.Request(pendingToken, body));
    }

    /**
     * Builds a request holding only the "action" field; callers add their own parameters.
     */
    public static JsonObject action(String action) { JsonObject json = new JsonObject(); json.addProperty("action", action); return json; }
}

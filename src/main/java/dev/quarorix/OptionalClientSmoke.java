/*
 * Server half of a test in which a player named RecipeObserver joins without the editor's network
 * channels. At startup it remembers the store state and saves a quarorix:observer recipe. Counting
 * from the observer's login, it saves a changed version at tick 120, disables the recipe at tick
 * 320 and fails after tick 1800. When the observer logs out, the remembered state is written back,
 * resources are reloaded and the server halts.
 */
package dev.quarorix;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class OptionalClientSmoke {
    private static RecipeStore.State original;
    private static ServerPlayer player;
    private static int ticks;

    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            try {
                original = RecipeOverlay.STORE.read();
                ServerEditor.applyChange(event.getServer(), original, "save", "quarorix:observer",
                        RecipeDraft.shapedTemplate("minecraft:crafting_shaped"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer joined) || !joined.getGameProfile().getName().equals("RecipeObserver"))
                return;
            player = joined;
            ticks = 0;
            // The observer must have neither editor channel; having either one fails the join.
            if (joined.connection.hasChannel(Protocol.Response.TYPE) || joined.connection.hasChannel(Protocol.Request.TYPE))
                throw new AssertionError("Observer unexpectedly has Recipe Studio");
            QuaroRix.LOG.info("SERVER_OPTIONAL_CLIENT_JOINED: no editor channels");
            // Runs the quarorix command at permission level 4 as the observer, exercising the
            // command for a client without the editor.
            joined.getServer().getCommands().performPrefixedCommand(joined.createCommandSourceStack().withPermission(4), "quarorix");
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (player == null) return;
            try {
                // Each step reads the store afresh, so the disable at tick 320 builds on the save
                // made at tick 120.
                if (++ticks == 120) {
                    JsonObject replacement = RecipeDraft.shapedTemplate("minecraft:crafting_shaped");
                    replacement.getAsJsonObject("result").addProperty("count", 7);
                    ServerEditor.applyChange(player.getServer(), RecipeOverlay.STORE.read(), "save", "quarorix:observer", replacement);
                }
                if (ticks == 320)
                    ServerEditor.applyChange(player.getServer(), RecipeOverlay.STORE.read(), "disable", "quarorix:observer", null);
                if (ticks > 1800) throw new IllegalStateException("Observer test timed out");
            } catch (Exception e) {
                // Any failure, including the timeout, is logged and halts the server instead of
                // escaping the tick listener.
                QuaroRix.LOG.error("OPTIONAL_CLIENT_SMOKE_FAIL", e);
                player.getServer().halt(false);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() != player) return;
            try {
                // This runs after a failure too, so the test recipe is not left in the store. The
                // server halts whether or not the restore succeeds.
                RecipeOverlay.STORE.write(original);
                player.getServer().reloadResources(List.copyOf(player.getServer().getPackRepository().getSelectedIds())).join();
            } catch (Exception e) {
                QuaroRix.LOG.error("OPTIONAL_CLIENT_RESTORE_FAIL", e);
            }
            player.getServer().halt(false);
        });
    }
}

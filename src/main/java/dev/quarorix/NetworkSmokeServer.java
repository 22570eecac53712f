/*
 * Server half of a networking test driven by a player named RecipeTester. On login the player is
 * deopped, an optional transfer fixture is written, and any leftover quarorix:network_smoke entry
 * is restored. After permissionRejected reports a refusal for that player, the tick listener
 * grants op again, and the player logging out halts the server. The static fields carry this state
 * between the listeners.
 */
package dev.quarorix;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class NetworkSmokeServer {
    /**
     * Holds the tracked player, tick count and rejection flag; all three are reset on each
     * RecipeTester login.
     */
    private static ServerPlayer player;
    private static int ticks;
    private static boolean permissionTested;

    static void permissionRejected(ServerPlayer rejected) {
        // The comparison is by identity, so only a rejection for the tracked player counts.
        if (rejected == player) permissionTested = true;
    }

    static void register() {
        if (Boolean.getBoolean("quarorix.runicSmoke"))
            NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> FeatureSmoke.verify(event.getPlayerList().getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer joined && joined.getGameProfile().getName().equals("RecipeTester")) {
                player = joined;
                ticks = 0;
                permissionTested = false;
                joined.getServer().getPlayerList().deop(joined.getGameProfile());
                try {
                    // When this system property is set, it writes an import file next to the
                    // store's file, encoded by RecipeTransfer. The file holds one shaped recipe
                    // with count 3 and one set entry.
                    if (Boolean.getBoolean("quarorix.transferSmoke")) {
                        JsonObject recipe = RecipeDraft.shapedTemplate("minecraft:crafting_shaped");
                        recipe.getAsJsonObject("result").addProperty("count", 3);
                        Path imports = RecipeTransfer.file(
                                RecipeOverlay.STORE.path().getParent(), "imports", "ui-transfer-fixture");
                        Files.writeString(imports, RecipeTransfer.encode(new RecipeStore.State(0,
                                Map.of("minecraft:oak_planks", recipe),
                                Set.of("minecraft:birch_planks"))));
                    }
                    RecipeStore.State current = RecipeOverlay.STORE.read();
                    // A leftover quarorix:network_smoke from an interrupted run is restored
                    // before the test starts.
                    if (current.recipes().containsKey("quarorix:network_smoke"))
                        ServerEditor.applyChange(joined.getServer(), current, "restore", "quarorix:network_smoke", null);
                } catch (Exception e) {
                    throw new IllegalStateException("Could not clean the previous interrupted smoke test", e);
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // ticks is only incremented once the rejection is seen, because the earlier conditions
            // return first. Op is therefore granted exactly on the fifth tick after that, and
            // never again once ticks passes 5.
            if (player == null || !permissionTested || ++ticks != 5) return;
            player.getServer().getPlayerList().op(player.getGameProfile());
            QuaroRix.LOG.info("NETWORK_SMOKE_GRANTED_OP");
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() == player) player.getServer().halt(false);
        });
    }
}

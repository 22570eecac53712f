/*
 * Runs a one-shot, tick-driven sequence of eight server requests, then writes PASS or FAIL to
 * network-smoke-result.txt. The sequence expects a rejection first, then exercises list, type
 * lookup, get, save with client sync, stale-revision rejection, disable and restore. Only one
 * request is in flight at a time: waiting blocks new sends until the reply arrives, and step
 * advances only after a reply passes its checks. Any failed check or exception ends the run, logs
 * it, writes FAIL and stops the client.
 */
package dev.quarorix.client;

import dev.quarorix.RecipeDraft;
import dev.quarorix.QuaroRix;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

final class NetworkSmokeClient {
    static boolean done;
    /**
     * revision holds the latest revision from a reply, and staleRevision holds the one before it;
     * step 5 sends the stale one.
     */
    private static int ticks, step; private static boolean waiting; private static long nextRequest, revision, staleRevision;
    private static final String ID = "quarorix:network_smoke";
    static void tick() {
        var mc = Minecraft.getInstance();
        if (done || mc.player == null || mc.getConnection() == null) return;
        ticks++;
        // Requests go out only on every 10th tick and at least 250 ms after the last reply. Steps
        // after the first also wait until tick 140.
        if (waiting || System.nanoTime() < nextRequest || ticks % 10 != 0 || step > 0 && ticks < 140) return;
        // Step 7 maps to restore, and the run ends at step 8 before any further request.
        String action = switch (step) { case 0, 1 -> "list"; case 2 -> "types"; case 3 -> "get"; case 4, 5 -> "save"; case 6 -> "disable"; default -> "restore"; };
        var request = StudioClient.action(action); request.addProperty("page", 0);
        request.addProperty("query", step == 2 ? "spectrum" : ""); request.addProperty("id", step == 3 ? "minecraft:oak_planks" : ID);
        // Every request carries the same fields and template. Only the query, the id and, at step
        // 5, the stale revision vary by step.
        request.addProperty("revision", step == 5 ? staleRevision : revision); request.addProperty("create", true);
        request.add("json", RecipeDraft.shapedTemplate("minecraft:crafting_shaped")); waiting = true;
        StudioClient.request(request, reply -> {
            nextRequest = System.nanoTime() + 250_000_000L;
            try {
                String kind = reply.get("kind").getAsString();
                // Steps 0 and 5 pass only when the server answers with an error.
                if (step == 0 || step == 5) check(kind.equals("error"), "permission/conflict rejection " + step + ": " + reply);
                else check(!kind.equals("error"), "server request " + step + ": " + reply);
                // Shifting here is what leaves staleRevision one reply behind when step 5 is sent.
                if (reply.has("revision")) { staleRevision = revision; revision = reply.get("revision").getAsLong(); }
                if (step == 2) check(reply.get("total").getAsInt() > 0, "Spectrum types discovered");
                // After the save, the recipe must already be in the client's recipe manager with a
                // diamond result. orElseThrow fails the run if it is absent.
                if (step == 4) check(mc.level.getRecipeManager().byKey(ResourceLocation.parse(ID)).orElseThrow().value().getResultItem(mc.level.registryAccess()).is(Items.DIAMOND), "recipe synchronized to client");
                if (step == 6) check(mc.level.getRecipeManager().byKey(ResourceLocation.parse(ID)).isEmpty(), "disabled recipe removed from client");
                step++; waiting = false;
                if (step == 8) {
                    done = true; QuaroRix.LOG.info("RECIPE_STUDIO_NETWORK_SMOKE_PASS");
                    Files.writeString(Path.of("network-smoke-result.txt"), "PASS: permissions, recipe list, Spectrum types, get, save, client sync, stale revision rejection, disable, restore\n");
                }
            } catch (Throwable error) { done = true; QuaroRix.LOG.error("RECIPE_STUDIO_NETWORK_SMOKE_FAIL", error); try { Files.writeString(Path.of("network-smoke-result.txt"), "FAIL: " + error); } catch (Exception ignored) {} mc.stop(); }
        });
    }
    /**
     * The AssertionError is caught as a Throwable in the reply handler and turned into a FAIL.
     */
    private static void check(boolean value, String message) { if (!value) throw new AssertionError(message); }
}

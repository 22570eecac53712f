/*
 * Serves recipe-editor requests from operator players, routing each by its JSON "action" to
 * listing, type browsing, inspection, validation, single-recipe edits, or export and import. Edits
 * work on RecipeStore.State snapshots: the change is validated, written through
 * RecipeOverlay.STORE, server resources are reloaded, and the loaded recipes are checked, with the
 * prior state written back and reloaded if anything fails. A static busy flag refuses new work
 * while a write-and-reload runs, and the state revision number rejects edits based on an outdated
 * listing. Every reply, including errors, goes back tagged with the request's token.
 */
package dev.quarorix;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.quarorix.compat.CreateBrewingSource;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerEditor {
    /**
     * True only while applyChange or applyState runs from this class; it is cleared in a finally
     * block, and handle and transfer refuse requests while it is set.
     */
    private static boolean busy;
    /**
     * Last request time per player UUID in System.nanoTime units, used to reject requests that
     * arrive less than 80 ms (80_000_000 ns) after the previous one.
     */
    private static final Map<UUID, Long> lastRequest = new WeakHashMap<>();
    /**
     * Checks permission and rate, parses the body, runs the action against one State snapshot, and
     * sends either the response or an error built from the thrown exception's message.
     */
    public static void handle(Protocol.Request packet, IPayloadContext ctx) {
        // Requests from anything other than a server-side player are dropped without any reply.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        if (!player.hasPermissions(3)) {
            error(player, packet.token(), "Нужны права оператора уровня 3.");
            // Only when the quarorix.networkSmoke system property is true is the rejection also
            // reported to NetworkSmokeServer.
            if (Boolean.getBoolean("quarorix.networkSmoke")) NetworkSmokeServer.permissionRejected(player);
            return;
        }
        try {
            long now = System.nanoTime();
            // The timestamp is stored before the check, so rejected requests also reset the
            // window: requests at 0, 50 and 100 ms leave the second and third rejected, because
            // each is only 50 ms after the one before.
            Long previous = lastRequest.put(player.getUUID(), now);
            if (previous != null && now - previous < 80_000_000L)
                throw new IllegalArgumentException("Подождите немного перед следующим запросом.");
            JsonObject request = JsonSafety.parse(packet.body(), 30_000).getAsJsonObject();
            String action = request.get("action").getAsString();
            if (busy) throw new IllegalStateException("Сервер применяет рецепты. Повторите через несколько секунд.");
            MinecraftServer server = player.getServer();
            // Read once, so every check and reply in this request uses the same revision and
            // contents.
            RecipeStore.State state = RecipeOverlay.STORE.read();
            JsonObject response;
            switch (action) {
                case "list" -> response = list(server, state, request);
                case "types" -> response = types(server, state, request);
                case "get" -> {
                    String id = request.get("id").getAsString();
                    RecipeStore.validateId(id);
                    response = base("recipe", state.revision());
                    response.addProperty("id", id);
                    response.addProperty("disabled", state.disabled().contains(id));
                    response.addProperty("custom", state.recipes().containsKey(id));
                    response.add("json", readRecipe(server, state, id));
                }
                case "validate" -> {
                    validate(server, request.getAsJsonObject("json"));
                    response = base("validated", state.revision());
                    response.addProperty("message", "Структура рецепта верна. Нажмите «Сохранить», чтобы применить.");
                }
                // The client must echo the revision it last saw; if another edit has since
                // advanced it, the change is refused rather than overwriting that edit.
                case "save", "disable", "restore" -> {
                    if (request.get("revision").getAsLong() != state.revision())
                        throw new IllegalStateException("Рецепты уже изменены другим администратором. Откройте список заново и повторите изменение.");
                    String id = request.get("id").getAsString();
                    RecipeStore.validateId(id);
                    // With create set, a save may not reuse any known ID; without it, a save may
                    // still target an ID that does not yet exist.
                    if (action.equals("save") && request.get("create").getAsBoolean()
                            && allIds(server, state).contains(id))
                        throw new IllegalArgumentException("Этот ID уже существует. Выберите новый ID или откройте существующий рецепт.");
                    // Only save carries JSON; disable and restore pass null, which applyChange and
                    // State.change receive as-is.
                    JsonObject json = action.equals("save") ? request.getAsJsonObject("json") : null;
                    if (json != null) validate(server, json);
                    // Disable and restore must name an ID that is loaded, a Create brewing
                    // original, or already in the stored state.
                    if (!action.equals("save") && !allIds(server, state).contains(id))
                        throw new IllegalArgumentException("Рецепт не найден.");
                    busy = true;
                    try { applyChange(server, state, action, id, json); }
                    finally { busy = false; }
                    QuaroRix.LOG.info("Recipe Studio: {} {} by {} ({})",
                            action, id, player.getGameProfile().getName(), player.getUUID());
                    // The revision is read again because applyChange has written a new state with
                    // a different revision.
                    response = base("saved", RecipeOverlay.STORE.read().revision());
                    response.addProperty("message", "Рецепты сохранены и отправлены игрокам.");
                }
                // transfer does its own revision and digest checks, since export and preview do
                // not require a matching revision.
                case "export", "import-preview", "import-apply" ->
                        response = transfer(server, request);
                default -> throw new IllegalArgumentException("Неизвестное действие.");
            }
            send(player, packet.token(), response);
        } catch (Exception e) {
            error(player, packet.token(), message(e));
        }
    }
    /**
     * Checks the recipe with JsonSafety (limit 24_000), requires a "type" field, decodes it with
     * the registry-aware Recipe.CODEC, then encodes it with the network STREAM_CODEC, so a recipe
     * that cannot be sent to clients or exceeds 512_000 encoded bytes is rejected before it is
     * stored.
     */
    public static void validate(MinecraftServer server, JsonObject json) {
        JsonSafety.parse(json.toString(), 24_000);
        if (!json.has("type")) throw new IllegalArgumentException("Укажите тип рецепта (type).");
        Recipe<?> recipe = Recipe.CODEC.parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), json)
                .getOrThrow(IllegalArgumentException::new);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        try {
            Recipe.STREAM_CODEC.encode(buf, recipe);
            if (buf.readableBytes() > 512_000)
                throw new IllegalArgumentException("Рецепт слишком большой для синхронизации.");
        } finally {
            buf.release();
        }
    }
    /**
     * Validates again so direct callers are covered, derives the next state, then marks a saved ID
     * to be checked as present and a disabled ID as absent; restore passes two empty sets, so
     * after its reload no per-ID check is made.
     */
    public static void applyChange(MinecraftServer server, RecipeStore.State old, String action, String id, JsonObject json)
            throws Exception {
        if (json != null) validate(server, json);
        RecipeStore.State next = old.change(action, id, json);
        applyState(server, old, next, action.equals("save") ? Set.of(id) : Set.of(),
                action.equals("disable") ? Set.of(id) : Set.of());
    }
    // Writes the new state, reloads and verifies it; on any failure the old state is written back and reloaded.
    private static void applyState(MinecraftServer server, RecipeStore.State old, RecipeStore.State next,
            Set<String> enabled, Set<String> disabled) throws Exception {
        // Create brewing replacements are checked before anything is written, so a failure here
        // leaves the stored state unchanged.
        for (String id : enabled)
            CreateBrewingSource.validateReplacement(server.overworld(), id, next.recipes().get(id));
        RecipeOverlay.STORE.write(next);
        try {
            // Reloads using the currently selected packs; join blocks until the reload finishes so
            // the checks below see the new recipes.
            server.reloadResources(List.copyOf(server.getPackRepository().getSelectedIds())).join();
            CreateBrewingSource.refresh(server.overworld(), next.disabled());
            Set<String> touched = new HashSet<>(enabled); touched.addAll(disabled);
            for (String id : touched) {
                var resource = server.getResourceManager().getResource(RecipeOverlay.file(ResourceLocation.parse(id)));
                // Each touched ID must be served from the quarorix:server_overlay pack after
                // reload. If another datapack supplies the same file with higher priority, the
                // edit would be silently shadowed, so it is treated as a failure and rolled back.
                if (resource.isEmpty() || !"quarorix:server_overlay".equals(resource.get().sourcePackId()))
                    throw new IllegalArgumentException("Другой datapack перекрывает Recipe Studio для " + id + ". Проверьте приоритет пакетов.");
            }
            // A saved recipe must be loaded after reload; it can be missing if its conditions
            // evaluate false.
            for (String id : enabled)
                if (server.getRecipeManager().byKey(ResourceLocation.parse(id)).isEmpty())
                    throw new IllegalArgumentException("Сервер не загрузил " + id + ": проверьте neoforge:conditions и журнал сервера.");
            for (String id : disabled)
                if (server.getRecipeManager().byKey(ResourceLocation.parse(id)).isPresent())
                    throw new IllegalArgumentException("Не удалось отключить " + id);
        } catch (Exception failure) {
            // The rollback is written with revision next + 1, so the revision still advances: old
            // revision 5 and next 6 give a rolled-back file at revision 7, and any client holding
            // 5 or 6 must reload its list.
            RecipeOverlay.STORE.write(new RecipeStore.State(next.revision() + 1, old.recipes(), old.disabled()));
            try {
                server.reloadResources(List.copyOf(server.getPackRepository().getSelectedIds())).join();
                CreateBrewingSource.refresh(server.overworld(), old.disabled());
            } catch (Exception rollback) {
                QuaroRix.LOG.error("Recipe Studio rollback reload failed", rollback);
                throw new IllegalStateException("Файл восстановлен, но перезагрузка сервера завершилась ошибкой. Нужен /reload. " + message(failure), failure);
            }
            throw new IllegalStateException("Изменение отменено: " + message(failure), failure);
        }
    }
    /**
     * Export writes the current state to a named file next to the store; import-preview reads a
     * bundle, validates it and returns counts and one page of rows; import-apply repeats the
     * checks, requires the revision and digest from the preview, and applies the merged state.
     */
    public static JsonObject transfer(MinecraftServer server, JsonObject request) throws Exception {
        // Checked here as well because transfer is public and may be called without going through
        // handle.
        if (busy) throw new IllegalStateException("Сервер применяет рецепты. Повторите позже.");
        RecipeStore.State old = RecipeOverlay.STORE.read();
        String action = request.get("action").getAsString();
        String name = request.get("file").getAsString();
        Path directory = RecipeOverlay.STORE.path().getParent();
        if (action.equals("export")) {
            Path file = RecipeTransfer.export(directory, name, old);
            JsonObject response = base("exported", old.revision());
            response.addProperty("message", "Сохранено на сервере: config/quarorix/exports/" + file.getFileName());
            QuaroRix.LOG.info("Recipe Studio exported {} recipes and {} disabled IDs to {}",
                    old.recipes().size(), old.disabled().size(), file);
            return response;
        }
        if (!action.equals("import-preview") && !action.equals("import-apply"))
            throw new IllegalArgumentException("Неизвестное действие переноса.");
        // The bundle's digest identifies the file contents that were previewed, so import-apply
        // can detect that the file changed since then.
        RecipeTransfer.Bundle bundle = RecipeTransfer.read(directory, name);
        RecipeStore.State imported = bundle.state();
        if (action.equals("import-apply")) {
            if (request.get("revision").getAsLong() != old.revision())
                throw new IllegalStateException("Рецепты сервера изменились. Проверьте импорт заново.");
            if (!bundle.digest().equals(request.get("digest").getAsString()))
                throw new IllegalStateException("Файл изменился. Проверьте импорт заново.");
        }
        // Each imported recipe is validated on its own, and its ID is put in front of the error so
        // the failing entry can be identified.
        for (var e : imported.recipes().entrySet()) try { validate(server, e.getValue()); }
            catch (Exception ex) { throw new IllegalArgumentException(e.getKey() + ": " + message(ex), ex); }
        // IDs that are both imported and disabled count as disabled: recipes {a, b} with disabled
        // {b, c} give enabled {a}, which must load after reload, while b and c must be absent.
        Set<String> enabled = new TreeSet<>(imported.recipes().keySet());
        enabled.removeAll(imported.disabled());
        if (action.equals("import-apply")) {
            busy = true;
            // The merged state, not just the imported one, is applied, and the rollback target
            // remains the state read at the start of this call.
            try { applyState(server, old, RecipeTransfer.merge(old, imported), enabled, imported.disabled()); }
            finally { busy = false; }
            QuaroRix.LOG.info("Recipe Studio imported {} recipes and {} disabled IDs from {} (sha256 {})",
                    imported.recipes().size(), imported.disabled().size(), name, bundle.digest());
            JsonObject response = base("imported", RecipeOverlay.STORE.read().revision());
            response.addProperty("message", "Импорт применён. Рецепты отправлены игрокам.");
            return response;
        }
        JsonObject response = base("import-preview", old.revision());
        response.addProperty("digest", bundle.digest());
        response.addProperty("recipes", imported.recipes().size());
        response.addProperty("disabled", imported.disabled().size());
        // Known IDs decide whether an enabled import row is labelled as a replacement or an
        // addition; disabled rows take precedence over both labels.
        Set<String> known = allIds(server, old);
        response.addProperty("replaced", enabled.stream().filter(known::contains).count());
        response.addProperty("added", enabled.stream().filter(id -> !known.contains(id)).count());
        JsonArray rows = new JsonArray();
        Set<String> ids = new TreeSet<>(imported.recipes().keySet()); ids.addAll(imported.disabled());
        // The requested page is clamped to 0 through (n - 1) / 7 with 7 rows per page: 15 IDs
        // allow pages 0 to 2, so a request for page 5 shows page 2, and an empty set stays at page
        // 0.
        int page = Math.max(0, Math.min(request.has("page") ? request.get("page").getAsInt() : 0,
                Math.max(0, (ids.size() - 1) / 7)));
        ids.stream().skip(page * 7L).limit(7)
                .forEach(id -> rows.add((imported.disabled().contains(id) ? "Отключить: " :
                        known.contains(id) ? "Заменить: " : "Добавить: ") + id));
        response.add("rows", rows);
        response.addProperty("page", page);
        response.addProperty("total", ids.size());
        response.addProperty("message", "Добавить: " + response.get("added") + " · Заменить: " +
                response.get("replaced") + " · Отключить: " + imported.disabled().size());
        return response;
    }

    /**
     * Filters all known IDs by a lowercase substring match on "id type result" and, with "changed"
     * set, keeps only disabled or custom ones, then returns one 7-row page.
     */
    private static JsonObject list(MinecraftServer server, RecipeStore.State state, JsonObject request) {
        String query = request.has("query") ? request.get("query").getAsString().toLowerCase(Locale.ROOT) : "";
        if (query.length() > 128) throw new IllegalArgumentException("Поиск слишком длинный.");
        boolean changed = request.has("changed") && request.get("changed").getAsBoolean();
        List<JsonObject> matches = new ArrayList<>();
        for (String id : allIds(server, state)) {
            boolean disabled = state.disabled().contains(id), custom = state.recipes().containsKey(id);
            if (changed && !disabled && !custom) continue;
            var holder = server.getRecipeManager().byKey(ResourceLocation.parse(id));
            String type = "", result = "";
            // Type and result come from the loaded recipe; for IDs not loaded, such as disabled
            // ones, the type is read from the recipe JSON, and any failure leaves empty strings so
            // the row still appears.
            if (holder.isPresent()) {
                type = String.valueOf(BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.get().value().getSerializer()));
                try { result = BuiltInRegistries.ITEM.getKey(holder.get().value().getResultItem(server.registryAccess()).getItem()).toString(); }
                catch (Exception ignored) { }
            } else try { type = readRecipe(server, state, id).get("type").getAsString(); } catch (Exception ignored) { }
            if (!(id + " " + type + " " + result).toLowerCase(Locale.ROOT).contains(query)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", id); row.addProperty("type", type); row.addProperty("result", result);
            row.addProperty("disabled", disabled); row.addProperty("custom", custom); matches.add(row);
        }
        int page = Math.max(0, Math.min(request.has("page") ? request.get("page").getAsInt() : 0,
                Math.max(0, (matches.size() - 1) / 7)));
        JsonObject response = base("list", state.revision());
        response.addProperty("page", page); response.addProperty("total", matches.size());
        JsonArray rows = new JsonArray(); matches.stream().skip(page * 7L).limit(7).forEach(rows::add);
        response.add("rows", rows); return response;
    }
    /**
     * Sorted union of loaded recipe IDs, Create brewing originals, and the stored custom and
     * disabled IDs, so disabled recipes that are no longer loaded still show up.
     */
    private static SortedSet<String> allIds(MinecraftServer s, RecipeStore.State state) {
        SortedSet<String> ids = new TreeSet<>();
        s.getRecipeManager().getRecipeIds().forEach(id -> ids.add(id.toString()));
        CreateBrewingSource.originals(s.overworld()).forEach(h -> ids.add(h.id().toString()));
        ids.addAll(state.recipes().keySet()); ids.addAll(state.disabled()); return ids;
    }
    /**
     * Groups loaded recipes by serializer key matching the query, counting each type and picking
     * as its sample the recipe whose JSON is shortest; types whose recipes all fail readRecipe are
     * counted but get no row.
     */
    private static JsonObject types(MinecraftServer server, RecipeStore.State state, JsonObject request) {
        String query = request.has("query") ? request.get("query").getAsString().toLowerCase(Locale.ROOT) : "";
        Map<String,String> examples = new TreeMap<>();
        Map<String,Integer> sizes = new HashMap<>(), counts = new HashMap<>();
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            String type = BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer()).toString();
            if (!type.contains(query)) continue;
            counts.merge(type, 1, Integer::sum);
            try { JsonObject json = readRecipe(server, state, holder.id().toString()); int size = json.toString().length();
                // A strictly smaller size is required to replace the sample, so on ties the first
                // recipe seen is kept.
                if (size < sizes.getOrDefault(type, Integer.MAX_VALUE)) { examples.put(type, holder.id().toString()); sizes.put(type, size); }
            } catch (Exception ignored) { }
        }
        // Entries come from a TreeMap, so rows are ordered by type key.
        var entries = new ArrayList<>(examples.entrySet());
        int page = Math.max(0, Math.min(request.get("page").getAsInt(), Math.max(0, (entries.size()-1)/7)));
        JsonObject response = base("types", state.revision()); response.addProperty("page", page); response.addProperty("total", entries.size());
        JsonArray rows = new JsonArray(); entries.stream().skip(page*7L).limit(7).forEach(e -> { JsonObject row=new JsonObject(); row.addProperty("type",e.getKey()); row.addProperty("sample",e.getValue()); row.addProperty("count",counts.get(e.getKey())); rows.add(row);});
        response.add("rows", rows); return response;
    }
    /**
     * Looks first at the stored custom JSON (returned as a deep copy so callers cannot alter the
     * stored state), then the original data file, then re-encodes the loaded recipe or the Create
     * brewing original.
     */
    private static JsonObject readRecipe(MinecraftServer server, RecipeStore.State state, String id) {
        if (state.recipes().containsKey(id)) return state.recipes().get(id).deepCopy();
        var original = RecipeOverlay.original(server.getResourceManager(), ResourceLocation.parse(id));
        if (original.isPresent()) return original.get();
        RecipeHolder<?> holder = server.getRecipeManager().byKey(ResourceLocation.parse(id))
                .or(() -> CreateBrewingSource.original(server.overworld(), ResourceLocation.parse(id)))
                .orElseThrow(() -> new IllegalArgumentException("Рецепт не найден."));
        return Recipe.CODEC.encodeStart(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), holder.value())
                .getOrThrow(IllegalArgumentException::new).getAsJsonObject();
    }
    private static JsonObject base(String kind, long revision) { JsonObject j=new JsonObject(); j.addProperty("kind",kind); j.addProperty("revision",revision); return j; }
    /**
     * Players whose connection lacks the response channel get no reply.
     */
    private static void send(ServerPlayer p, int token, JsonObject j) { if (p.connection.hasChannel(Protocol.Response.TYPE)) PacketDistributor.sendToPlayer(p,new Protocol.Response(token,j.toString())); }
    /**
     * The message is cut to at most 1800 characters before it is sent.
     */
    private static void error(ServerPlayer p, int token, String message) { JsonObject j=new JsonObject(); j.addProperty("kind","error"); j.addProperty("message",message.substring(0,Math.min(message.length(),1800))); send(p,token,j); }
    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private static String message(Throwable e){return e.getMessage()==null?e.getClass().getSimpleName():e.getMessage();}
}

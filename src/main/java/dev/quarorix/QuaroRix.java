/*
 * Wires the mod into the game: it registers an optional network channel whose requests go to
 * ServerEditor and whose responses go to Protocol.clientReceiver, the /quarorix command tree with
 * its /rs alias, and server listeners that pass the stored disabled-recipe set to
 * CreateBrewingSource. The server-start and datapack-sync listeners both read that set through
 * generatedState, which turns an IOException into an UncheckedIOException. Packets are only sent
 * to players whose connection has the response channel. Extra listeners are registered only when
 * the matching JVM system properties are true.
 */
package dev.quarorix;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import dev.quarorix.compat.CreateBrewingSource;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

@Mod("quarorix")
public final class QuaroRix {
	public static final Logger LOG = LogUtils.getLogger();

	public QuaroRix(IEventBus bus) {
		bus.addListener(this::network);
		bus.addListener(RecipeOverlay::registerPack);
		NeoForge.EVENT_BUS.addListener(this::commands);
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) ->
				CreateBrewingSource.refresh(e.getServer().overworld(), generatedState().disabled()));
		// After a datapack sync, tell clients with the mod which generated recipes are disabled
		NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent e) -> {
			var server = e.getPlayerList().getServer();
			var state = generatedState();
			CreateBrewingSource.refresh(server.overworld(), state.disabled());
			var notice = new JsonObject();
			notice.addProperty("kind", "generated-recipes");
			var disabled = new JsonArray();
			state.disabled().forEach(disabled::add);
			notice.add("disabled", disabled);
			for (var player : e.getPlayerList().getPlayers()) {
				// && binds tighter than ||, so a player is skipped when the sync targets one
				// player and it is someone else, or when the player lacks the channel; a sync with
				// no target player reaches every player who has the channel.
				if (e.getPlayer() != null && player != e.getPlayer()
						|| !player.connection.hasChannel(Protocol.Response.TYPE)) continue;
				PacketDistributor.sendToPlayer(player, new Protocol.Response(0, notice.toString()));
			}
		});
		if (Boolean.getBoolean("quarorix.smoke")) {
			NeoForge.EVENT_BUS.addListener(ServerSmoke::started);
			bus.addListener(DatapackSmoke::register);
		}
		if (Boolean.getBoolean("quarorix.networkSmoke"))
			NetworkSmokeServer.register();
		if (Boolean.getBoolean("quarorix.serverOnlySmoke"))
			OptionalClientSmoke.register();
	}

	private void network(RegisterPayloadHandlersEvent event) {
		// Version "1" on an optional registrar, so connections without this channel are not
		// rejected.
		var r = event.registrar("1").optional();
		r.playToServer(Protocol.Request.TYPE, Protocol.Request.CODEC, ServerEditor::handle);
		// The handler ignores the context and reads the static clientReceiver on each packet, so
		// whatever is assigned there at arrival gets the payload.
		r.playToClient(Protocol.Response.TYPE, Protocol.Response.CODEC,
				(p, c) -> Protocol.clientReceiver.accept(p));
	}

	private static RecipeStore.State generatedState() {
		try {
			return RecipeOverlay.STORE.read();
		} catch (IOException e) {
			throw new UncheckedIOException("Не удалось прочитать настройки рецептов", e);
		}
	}

	private void commands(RegisterCommandsEvent event) {
		// Permission level 3 gates the bare command and every subcommand below it.
		var root = Commands.literal("quarorix")
				.requires(s -> s.hasPermission(3))
				.executes(ctx -> {
					// Throws for non-player sources such as the console, so only the export and
					// import subcommands work there.
					var player = ctx.getSource().getPlayerOrException();
					// Without the channel the command only prints a hint and still counts as
					// success.
					if (!player.connection.hasChannel(Protocol.Response.TYPE)) {
						ctx.getSource().sendSuccess(() -> Component.literal(
								"Редактор в JEI/F8 требует Recipe Studio на клиенте администратора. "
										+ "Без него доступны /rs export <файл> и /rs import <файл>."), false);
						return 1;
					}
					var open = new JsonObject();
					open.addProperty("kind", "open");
					PacketDistributor.sendToPlayer(player, new Protocol.Response(0, open.toString()));
					return 1;
				});
		// StringArgumentType.word rejects spaces, so file names must be a single word; export and
		// preview pass revision -1 and an empty digest.
		root.then(Commands.literal("export").then(Commands.argument("file", StringArgumentType.word())
				.executes(ctx -> transferCommand(ctx.getSource(), "export",
						StringArgumentType.getString(ctx, "file"), -1, ""))));
		// /rs import f shows a preview, and /rs import f <revision> <digest> applies it; the
		// revision must be at least 0.
		root.then(Commands.literal("import")
				.then(Commands.argument("file", StringArgumentType.word())
						.executes(ctx -> transferCommand(ctx.getSource(), "import-preview",
								StringArgumentType.getString(ctx, "file"), -1, ""))
						.then(Commands.argument("revision", LongArgumentType.longArg(0))
								.then(Commands.argument("digest", StringArgumentType.word())
										.executes(ctx -> transferCommand(ctx.getSource(), "import-apply",
												StringArgumentType.getString(ctx, "file"),
												LongArgumentType.getLong(ctx, "revision"),
												StringArgumentType.getString(ctx, "digest")))))));
		event.getDispatcher().register(root);
		// Registered after the root so getChild finds it. The alias repeats the permission check
		// because the redirect does not use the target's requires, and the root's command because
		// a redirect only applies when more arguments follow.
		var target = event.getDispatcher().getRoot().getChild("quarorix");
		event.getDispatcher().register(Commands.literal("rs")
				.requires(s -> s.hasPermission(3))
				.executes(target.getCommand())
				.redirect(target));
	}

	/**
	 * Packs the action into a JSON request for ServerEditor.transfer and echoes the reply's
	 * "message". A preview also lists "rows", adds a note when "total" exceeds 7 (for example 12),
	 * and suggests the apply command. Any exception, including a reply missing one of these
	 * fields, becomes a failure message and returns 0.
	 */
	private static int transferCommand(CommandSourceStack source, String action, String file,
			long revision, String digest) {
		try {
			var request = new JsonObject();
			request.addProperty("action", action);
			request.addProperty("file", file);
			request.addProperty("revision", revision);
			request.addProperty("digest", digest);
			var reply = ServerEditor.transfer(source.getServer(), request);
			source.sendSuccess(() -> Component.literal(reply.get("message").getAsString()), false);
			if (action.equals("import-preview")) {
				for (var row : reply.getAsJsonArray("rows"))
					source.sendSuccess(() -> Component.literal(row.getAsString()), false);
				if (reply.get("total").getAsInt() > 7)
					source.sendSuccess(() -> Component.literal(
							"Показаны первые 7 ID; полный список — F8 → Перенос или сам файл."), false);
				// Uses the revision and digest from the preview reply, so applying sends those
				// exact values back; SUGGEST_COMMAND only fills the chat box and does not run the
				// command.
				var command = "/rs import " + file + " " + reply.get("revision").getAsLong()
						+ " " + reply.get("digest").getAsString();
				source.sendSuccess(() -> Component.literal(
								"Остальные рецепты сохранятся. Для применения: " + command)
						.withStyle(s -> s.withClickEvent(
								new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))), false);
			} else {
				// Export and apply are logged with the source's name; previews are not logged.
				LOG.info("Recipe Studio {} by {}: {}", action,
						source.getTextName(), file);
			}
			return 1;
		} catch (Exception e) {
			source.sendFailure(Component.literal(
					e.getMessage() == null ? e.toString() : e.getMessage()));
			return 0;
		}
	}
}

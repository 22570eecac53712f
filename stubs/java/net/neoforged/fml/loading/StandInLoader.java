// The start of the stand-in (not NeoForge's loader): constructs the mod's @Mod classes with a mod event bus, posts the
// registration events, starts the stand-in server and ticks it 20 times a second, reading one command a line from
// standard input (see the README and stubs/data standin/).
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public final class StandInLoader {
    private static final LinkedBlockingQueue<String> INPUT = new LinkedBlockingQueue<>();
    private static final String EOF = "\0eof";
    private final List<IEventBus> modBuses = new ArrayList<>();
    private MinecraftServer server;
    private int opLevel = 4, waitTicks;
    private boolean quit;

    public static void main(String[] args) throws Exception {
        new StandInLoader().run(args);
    }

    private void run(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++)
            if (args[i].equals("--op")) opLevel = Integer.parseInt(args[++i]);
        for (Class<?> type : modClasses()) {
            Mod mod = type.getAnnotation(Mod.class);
            if (!List.of(mod.dist()).contains(Dist.DEDICATED_SERVER)) continue;
            IEventBus bus = BusBuilder.builder().build();
            modBuses.add(bus);
            type.getConstructor(IEventBus.class).newInstance(bus);
        }
        postMod(new RegisterPayloadHandlersEvent());
        PackRepository packs = new PackRepository(consumer -> {
            for (String id : List.of("vanilla", "mod_resources")) {
                Path root = data().resolve("packs").resolve(id.equals("vanilla") ? "vanilla" : "modpack");
                consumer.accept(new Pack(id, () -> new PathPackResources(id, root), false, false, false));
            }
        });
        postMod(new AddPackFindersEvent(PackType.SERVER_DATA, packs::addPackFinder, false));
        server = new MinecraftServer(packs, 4, message -> print("[console] ", message));
        server.start();
        System.out.println("[stand-in] server started");
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) INPUT.add(line);
            } catch (IOException ignored) {
            }
            INPUT.add(EOF);
        }, "stand-in input");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!quit && !server.isHalted()) {
            if (waitTicks > 0) waitTicks--;
            else for (String line; waitTicks == 0 && (line = INPUT.poll()) != null; ) command(line.strip());
            server.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) server.logout(player);
        System.out.println("[stand-in] stopped");
        System.exit(0);
    }

    private void command(String line) {
        if (line.isEmpty() || line.equals(EOF)) return;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        switch (words[0]) {
            case "quit" -> quit = true;
            case "wait" -> waitTicks = Integer.parseInt(rest);
            case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest);
            case "join-vanilla" -> {
                ServerPlayer player = server.login(rest, false, message -> print("[chat " + rest + "] ", message), null);
                server.getPlayerList().op(player.getGameProfile(), opLevel);
                System.out.println("[stand-in] " + rest + " joined without the mod");
            }
            case "leave" -> {
                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                ServerPlayer player = rest.isEmpty() ? (players.isEmpty() ? null : players.getLast()) : server.getPlayerList().getPlayerByName(rest);
                if (player == null) System.out.println("[stand-in] no such player: " + rest);
                else { server.logout(player); System.out.println("[stand-in] " + player.getGameProfile().getName() + " left"); }
            }
            default -> {
                if (!line.startsWith("/")) { System.out.println("[stand-in] unknown input: " + line); return; }
                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                if (players.isEmpty()) { System.out.println("[stand-in] no player has joined"); return; }
                ServerPlayer player = players.getLast();
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            }
        }
    }

    private static void print(String prefix, Component message) {
        var click = message.getStyle().getClickEvent();
        System.out.println(prefix + message.getString() + (click == null ? "" : " [click: " + click.getValue() + "]"));
    }

    private void postMod(Event event) { modBuses.forEach(bus -> bus.post(event)); }

    /** The stand-in's game content: stubs/data standin/ on the class path. */
    public static Path data() {
        try {
            return Path.of(StandInLoader.class.getResource("/standin").toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Classes beside META-INF/neoforge.mods.toml annotated with @Mod. */
    private static List<Class<?>> modClasses() throws Exception {
        Path root = Path.of(StandInLoader.class.getResource("/META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null || node.visibleAnnotations.stream().noneMatch(a -> a.desc.equals("Lnet/neoforged/fml/common/Mod;"))) continue;
                Class<?> type = Class.forName(node.name.replace('/', '.'), false, StandInLoader.class.getClassLoader());
                if (!Modifier.isAbstract(type.getModifiers())) found.add(type);
            }
        }
        return found;
    }
}

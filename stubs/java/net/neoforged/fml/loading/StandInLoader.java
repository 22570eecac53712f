// The start of the stand-in (not NeoForge's loader): bootstraps Mixin with the configs named in neoforge.mods.toml and
// runs the game in a class loader that passes class bytes through Mixin's transformer; constructs the mod's @Mod
// classes (both sides, as a client does) with a mod event bus and JEI's plugins, posts the registration events, starts
// the stand-in server, client and JEI and ticks them 20 times a second, reading one command a line from standard input: the input device and monitor (see the README and STANDIN.md).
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import mezz.jei.library.StandInJei;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.mixin.StandInMixinService;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

public final class StandInLoader {
    private static final LinkedBlockingQueue<String> INPUT = new LinkedBlockingQueue<>();
    private static final String EOF = "\0eof";
    private final List<IEventBus> modBuses = new ArrayList<>();
    private final Minecraft mc = Minecraft.getInstance();
    private MinecraftServer server;
    private ServerPlayer local;
    private String name = "Player";
    private int opLevel = 4, waitTicks;
    private boolean quit;

    /** Bootstraps Mixin, then runs main again in the game's class loader, where it starts the game. */
    public static void main(String[] args) throws Exception {
        if (StandInLoader.class.getClassLoader() != ClassLoader.getSystemClassLoader()) {
            new StandInLoader().run(args);
            return;
        }
        String toml = Files.readString(Path.of(StandInLoader.class.getResource("/META-INF/neoforge.mods.toml").toURI()));
        List<String> configs = new ArrayList<>();
        for (var m = java.util.regex.Pattern.compile("(?m)^config\\s*=\\s*\"([^\"]+)\"").matcher(toml); m.find(); ) configs.add(m.group(1));
        ClassLoader game = StandInMixinService.start(configs);
        Thread.currentThread().setContextClassLoader(game);
        try {
            Class.forName(StandInLoader.class.getName(), true, game).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private void run(String[] args) throws Exception {
        boolean join = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--op")) opLevel = Integer.parseInt(args[++i]);
            if (args[i].equals("--name")) name = args[++i];
            if (args[i].equals("--join")) join = true;
        }
        for (Class<?> type : annotated("Lnet/neoforged/fml/common/Mod;")) {
            IEventBus bus = BusBuilder.builder().build();
            modBuses.add(bus);
            type.getConstructor(IEventBus.class).newInstance(bus);
        }
        StandInJei.start(annotated("Lmezz/jei/api/JeiPlugin;"));
        postMod(new RegisterPayloadHandlersEvent());
        postMod(new RegisterKeyMappingsEvent(mc.options));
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
        mc.setScreen(null);
        if (join) join();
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
        while (!quit && !server.isHalted() && mc.isRunning()) {
            if (waitTicks > 0) waitTicks--;
            else for (String line; waitTicks == 0 && !quit && (line = INPUT.poll()) != null; ) {
                try {
                    command(line.strip());
                } catch (Exception e) {
                    System.out.println("[stand-in] " + line + ": " + e);
                }
            }
            server.tick();
            if (local != null) mc.player.setPermissionLevel(server.getPlayerList().getOpLevel(local.getGameProfile()));
            mc.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            // A tick that ran late is not made up for: ticks stay at least 50 ms apart, as the rate limits expect.
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        if (local != null) leave(local);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) server.logout(player);
        System.out.println("[stand-in] stopped");
        System.exit(0);
    }

    private void command(String line) throws Exception {
        if (line.isEmpty() || line.equals(EOF)) return;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        switch (words[0]) {
            case "quit" -> quit = true;
            case "wait" -> waitTicks = Integer.parseInt(rest);
            case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest);
            case "join" -> join();
            case "join-vanilla" -> {
                server.getPlayerList().op(MinecraftServer.profile(rest), opLevel);
                server.login(rest, false, message -> print("[chat " + rest + "] ", message), null, null);
                System.out.println("[stand-in] " + rest + " joined without the mod");
            }
            case "leave" -> {
                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                ServerPlayer player = rest.isEmpty() ? (players.isEmpty() ? null : players.getLast()) : server.getPlayerList().getPlayerByName(rest);
                if (player == null) System.out.println("[stand-in] no such player: " + rest);
                else leave(player);
            }
            case "key" -> {
                boolean shift = rest.startsWith("shift+");
                Integer key = KEYS.get(rest.substring(shift ? 6 : 0).toUpperCase());
                if (key == null) { System.out.println("[stand-in] unknown key: " + rest); return; }
                mc.keyboardHandler.shiftDown = shift;
                mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, GLFW.GLFW_PRESS, shift ? GLFW.GLFW_MOD_SHIFT : 0);
                mc.keyboardHandler.shiftDown = false;
            }
            case "type" -> rest.codePoints().forEach(c -> mc.keyboardHandler.charTyped(mc.getWindow().getWindow(), c, 0));
            case "click" -> {
                String[] a = rest.split(" ");
                boolean shift = List.of(a).contains("shift");
                int button = List.of(a).contains("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
                mc.keyboardHandler.shiftDown = shift;
                mouse("onMove", Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                mouse("onPress", button, GLFW.GLFW_PRESS, shift ? GLFW.GLFW_MOD_SHIFT : 0);
                mouse("onPress", button, GLFW.GLFW_RELEASE, shift ? GLFW.GLFW_MOD_SHIFT : 0);
                mc.keyboardHandler.shiftDown = false;
            }
            case "drag" -> {
                String[] a = rest.split(" ");
                mouse("onMove", Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                mouse("onPress", GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
                mouse("onMove", Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                mouse("onPress", GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
            }
            case "scroll" -> {
                String[] a = rest.split(" ");
                mouse("onMove", Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                mouse("onScroll", 0.0, Double.parseDouble(a[2]));
            }
            case "hold" -> {
                ItemStack stack = rest.isEmpty() ? ItemStack.EMPTY : new ItemStack(Items.known(ResourceLocation.parse(rest)).orElseThrow(() -> new IllegalArgumentException("unknown item")));
                mc.player.setMainHandItem(stack);
                local.setMainHandItem(stack.copy());
            }
            case "screen" -> {
                GuiGraphics frame = mc.render();
                System.out.println("[screen] " + (mc.screen == null ? "none" : mc.screen.getClass().getName()));
                for (GuiGraphics.Text text : frame.texts()) if (!text.text().isBlank()) System.out.println("[text] " + text.x() + "," + text.y() + " " + text.text());
                if (mc.screen != null) for (var child : mc.screen.children()) if (child instanceof AbstractWidget w)
                    System.out.println("[widget] " + w.getClass().getSimpleName() + " \"" + (w instanceof EditBox box ? box.getValue() : w.getMessage().getString())
                            + "\" " + w.getX() + "," + w.getY() + " " + w.getWidth() + "x" + w.getHeight() + (w.active ? "" : " inactive"));
                System.out.println("[clipboard] " + mc.keyboardHandler.getClipboard());
            }
            case "screenshot" -> {
                mc.render();
                Screenshot.grab(mc.gameDirectory, rest, mc.getMainRenderTarget(), message -> System.out.println("[stand-in] " + message.getString()));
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

    /** The local player joins with the mod: both sides' channels, the recipes synced to its level. */
    private void join() {
        if (local != null) { System.out.println("[stand-in] " + name + " has joined already"); return; }
        server.getPlayerList().op(MinecraftServer.profile(name), opLevel);
        local = server.login(name, true, message -> print("[chat " + name + "] ", message), () -> mc.player, recipes -> {
            mc.level.setRecipeManager(recipes);
            NeoForge.EVENT_BUS.post(new RecipesUpdatedEvent());
        });
        mc.level = new ClientLevel(new RecipeManager());
        mc.player = new LocalPlayer(local.getGameProfile(), new ClientPacketListener(NetworkRegistry.channels(), local.connection::receive));
        mc.player.setPermissionLevel(opLevel);
        mc.setScreen(null);
        System.out.println("[stand-in] " + name + " joined");
    }

    /** A player leaves; the local player's client logs out first and goes back to the title screen. */
    private void leave(ServerPlayer player) {
        if (player == local) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            local = null;
            mc.player = null;
            mc.level = null;
            mc.setScreen(null);
        }
        server.logout(player);
        System.out.println("[stand-in] " + player.getGameProfile().getName() + " left");
    }

    /** The mouse's private input methods, with window pixels for gui coordinates. */
    private void mouse(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length + 1];
        Object[] values = new Object[args.length + 1];
        types[0] = long.class;
        values[0] = mc.getWindow().getWindow();
        for (int i = 0; i < args.length; i++) {
            types[i + 1] = args[i] instanceof Integer ? int.class : double.class;
            values[i + 1] = args[i] instanceof Double d && method.equals("onMove") ? d * mc.getWindow().getGuiScale() : args[i];
        }
        var handler = MouseHandler.class.getDeclaredMethod(method, types);
        handler.setAccessible(true);
        handler.invoke(mc.mouseHandler, values);
    }

    /** GLFW's key codes by name (F8, ESCAPE, A, …), read from its class file without loading the native library. */
    private static final Map<String, Integer> KEYS = new HashMap<>();
    static {
        ClassNode node = new ClassNode();
        try (var in = StandInLoader.class.getResourceAsStream("/org/lwjgl/glfw/GLFW.class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (FieldNode field : node.fields)
            if (field.name.startsWith("GLFW_KEY_") && field.value instanceof Integer code) KEYS.put(field.name.substring(9), code);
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

    /** Classes beside META-INF/neoforge.mods.toml with the annotation of the descriptor (@Mod, @JeiPlugin). */
    private static List<Class<?>> annotated(String annotation) throws Exception {
        Path root = Path.of(StandInLoader.class.getResource("/META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null || node.visibleAnnotations.stream().noneMatch(a -> a.desc.equals(annotation))) continue;
                Class<?> type = Class.forName(node.name.replace('/', '.'), false, StandInLoader.class.getClassLoader());
                if (!Modifier.isAbstract(type.getModifiers())) found.add(type);
            }
        }
        return found;
    }
}

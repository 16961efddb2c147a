// Stand-in for the game's launcher (not the real game): it does the host's part and no more. It loads the mod as NeoForge
// does, starts the integrated server in saves/world, hands JEI's runtime to the @JeiPlugin classes, joins one player,
// ticks 20 times a second and reads typed lines: "/command" as the player, "F8" as the key, any other line as the
// server console; "stop" or the end of input leaves and stops the server.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.gui.bookmarks.BookmarkOverlay;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

public class Main {
    public final Minecraft client = Minecraft.getInstance();
    public final MinecraftServer server;
    public final ServerPlayer serverPlayer;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<IModPlugin> jeiPlugins = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Main game = new Main(args);
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Game thread"));
        // A throwing tick is printed and ticking goes on, where the game would crash; uncaught, it
        // would cancel every later tick.
        ticker.scheduleAtFixedRate(() -> {
            try {
                game.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 0, 50, TimeUnit.MILLISECONDS);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
            game.type(line.trim());
            Thread.sleep(500); // time for its packets to go back and forth, as between typed lines
        }
        ticker.submit(game::stop).get();
        System.exit(0);
    }

    /** Loads the mod, starts the integrated server and joins the player; nothing ticks until {@link #tick()}. */
    public Main(String... args) throws Exception {
        Path gameDir = Path.of(option(args, "--gameDir", "."));
        String name = option(args, "--username", "Dev");
        String address = option(args, "--server", null);
        client.gameDirectory = gameDir.toFile();

        // The mod, as NeoForge loads it: the class path entry holding its mods.toml, its annotated classes
        Path modsToml = modsTomlPath(Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI());
        Matcher modIdLine = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(modsToml));
        modIdLine.find();
        String modId = modIdLine.group(1);
        Path modRoot = modsToml.getParent().getParent();
        List<Class<?>> modClasses = new ArrayList<>();
        try (Stream<Path> files = Files.walk(modRoot)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String className = modRoot.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                modClasses.add(Class.forName(className, false, Main.class.getClassLoader()));
            }
        }

        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> modClass : modClasses) {
            EventBusSubscriber subscriber = modClass.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(modClass);
            }
        }
        for (Class<?> modClass : modClasses) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                // Only a constructor taking just an IEventBus is used; NeoForge also accepts ones
                // taking ModContainer or Dist, or none.
                modClass.getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());

        // The integrated server
        server = new MinecraftServer(gameDir.resolve("saves").resolve("world"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));

        // JEI's runtime, with its bookmark file
        BookmarkOverlay bookmarkOverlay = new BookmarkOverlay(gameDir.resolve("config").resolve("jei").resolve("bookmarks.json"));
        IJeiRuntime jeiRuntime = () -> bookmarkOverlay;
        for (Class<?> modClass : modClasses) {
            if (modClass.isAnnotationPresent(JeiPlugin.class)) {
                IModPlugin plugin = (IModPlugin) modClass.getConstructor().newInstance();
                jeiPlugins.add(plugin);
                plugin.onRuntimeAvailable(jeiRuntime);
            }
        }

        // The player joins, with the UUID that an offline game gives
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        serverPlayer = new ServerPlayer(server, uuid, name);
        client.player = new LocalPlayer(uuid, name);
        client.connection = new ClientPacketListener(serverPlayer);
        client.currentServer = address == null ? null : new ServerData(address);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
    }

    private static Path modsTomlPath(URI modsToml) throws Exception {
        if (modsToml.getScheme().equals("jar")) {
            FileSystems.newFileSystem(modsToml, Map.of()); // a mod jar: open it to walk its classes
        }
        return Path.of(modsToml);
    }

    private static String option(String[] args, String name, String fallback) {
        int index = Arrays.asList(args).indexOf(name);
        return index >= 0 && index + 1 < args.length ? args[index + 1] : fallback;
    }

    /** One tick: the client's tick event and queue, then the server's queue. */
    public void tick() {
        // Both queues run one after the other on the calling thread; in the game the integrated
        // server runs on its own thread.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        client.runAllTasks();
        server.runAllTasks();
    }

    /** A typed line: "F8" presses the key, "/command" runs as the player, any other line as the server console. */
    public void type(String line) {
        if (line.equals("F8")) {
            client.execute(() -> KeyMapping.click(GLFW.GLFW_KEY_F8));
        } else if (!line.isEmpty()) {
            CommandSourceStack source = new CommandSourceStack(line.startsWith("/") ? serverPlayer : null);
            String command = line.startsWith("/") ? line.substring(1) : line;
            server.execute(() -> {
                try {
                    dispatcher.execute(command, source);
                } catch (IllegalArgumentException e) {
                    source.sendFailure(Component.literal(e.getMessage()));
                }
            });
        }
    }

    /** The player leaves and the server stops. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        jeiPlugins.forEach(IModPlugin::onRuntimeUnavailable);
        client.player = null;
        client.connection = null;
        client.currentServer = null;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}

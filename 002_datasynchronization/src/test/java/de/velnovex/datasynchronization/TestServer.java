package de.velnovex.datasynchronization;

import de.velnovex.datasynchronization.api.DataSynchronizationAPI;
import de.velnovex.datasynchronization.api.DataSynchronizationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in server in a folder, with DataSynchronization enabled the way DataSyncLoader enables it:
 * the plug-in named by the bundled plugin.yml, whose onEnable calls DataSynchronization.enable. The
 * libraries come from the test class path instead of libs/.
 */
public final class TestServer implements AutoCloseable {

    private static final long TIMEOUT_MS = 20_000;

    public final Path dir;
    public final StandInServer server;
    public final JavaPlugin plugin;
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    private final Set<UUID> saved = ConcurrentHashMap.newKeySet();

    /** The loader's part: start and stop the implementation. */
    public static final class Loader extends JavaPlugin {
        private DataSynchronization implementation;

        @Override
        public void onEnable() {
            implementation = new DataSynchronization();
            implementation.enable(this);
        }

        @Override
        public void onDisable() {
            if (implementation != null) {
                implementation.disable();
            }
        }
    }

    private TestServer(Path dir) throws IOException {
        this.dir = dir;
        String pluginYml = resource("plugin.yml").replaceFirst("(?m)^main: .*$",
                Matcher.quoteReplacement("main: " + Loader.class.getName()));
        this.server = StandInServer.start(dir, false);
        try {
            this.plugin = server.load(Loader.class, pluginYml, null);
            assertTrue(plugin.isEnabled(), "DataSynchronization did not enable");
            api().events().onLoaded(event -> loaded.add(event.getPlayer().getUniqueId()));
            api().events().onSaved(event -> saved.add(event.getPlayerUuid()));
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
    }

    /**
     * Starts a server in {@code dir}. {@code config} holds pairs of config.yml paths and values,
     * set over the bundled config.yml before the start (kept when the file is already there).
     */
    public static TestServer start(Path dir, Object... config) throws IOException {
        Path configFile = dir.resolve("plugins/DataSynchronization/config.yml");
        if (config.length > 0 || !Files.exists(configFile)) {
            YamlConfiguration yaml = Files.exists(configFile)
                    ? YamlConfiguration.loadConfiguration(configFile.toFile())
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(
                            TestServer.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
            yaml.set("update-checker.enabled", false);
            for (int i = 0; i < config.length; i += 2) {
                yaml.set((String) config[i], config[i + 1]);
            }
            Files.createDirectories(configFile.getParent());
            yaml.save(configFile.toFile());
        }
        return new TestServer(dir);
    }

    /** Stops this server and starts a new one in the same folder and configuration. */
    public TestServer restart() throws IOException {
        close();
        return new TestServer(dir);
    }

    public DataSynchronizationAPI api() {
        return DataSynchronizationProvider.get();
    }

    public StandInPlayer join(String name) {
        loaded.remove(StandInServer.offlineUuid(name));
        return (StandInPlayer) server.join(name);
    }

    /** A player joins and the stored data has been applied. */
    public StandInPlayer joinRestored(String name) {
        StandInPlayer player = join(name);
        await("data of " + name + " applied", () -> loaded.contains(player.getUniqueId()));
        return player;
    }

    /** A player leaves and the quit save has been stored. */
    public void quit(String name) {
        UUID uuid = StandInServer.offlineUuid(name);
        saved.remove(uuid);
        server.quit(name);
        await("quit save of " + name, () -> saved.contains(uuid));
    }

    /** Runs the action on the server's main thread and waits for it. */
    public void onMain(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.join();
    }

    /** Runs a runner line (a console command, "as <name> ...", "click ...") and waits for a reply containing {@code expect}. */
    public String run(String line, String expect) {
        if (line.startsWith("as ")) {
            StandInPlayer player = (StandInPlayer) server.getPlayerExact(line.split(" ")[1]);
            int mark = player.messages().size();
            server.execute(line);
            return awaitLine(player::messages, mark, expect);
        }
        int mark = server.consoleMessages().size();
        server.execute(line);
        return awaitLine(server::consoleMessages, mark, expect);
    }

    /** Runs a console command and returns all its reply lines, once one contains {@code expect}. */
    public String replies(String line, String expect) {
        int mark = server.consoleMessages().size();
        run(line, expect);
        onMain(() -> { }); // a reply sent in one main-thread task is complete after this
        List<String> all = server.consoleMessages();
        return String.join("\n", all.subList(mark, all.size()));
    }

    /** Waits for a line after {@code from} in {@code lines} that contains {@code expect}. */
    public static String awaitLine(Supplier<List<String>> lines, int from, String expect) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            List<String> now = List.copyOf(lines.get());
            for (int i = from; i < now.size(); i++) {
                if (now.get(i).contains(expect)) {
                    return now.get(i);
                }
            }
            sleep();
        }
        return fail("no line containing \"" + expect + "\" in " + lines.get().subList(Math.min(from, lines.get().size()), lines.get().size()));
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}

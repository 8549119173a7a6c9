/*
 * Tests the ways another plugin can hook into this one through the public API. It covers a Bukkit
 * listener that cancels PlayerDataLoadEvent, save and purge vetoes registered through
 * api().events(), and a SyncModule whose ModuleCommand is reached through /datasync. One
 * TestServer is started in @BeforeAll and shared by every test, so each test uses its own player
 * name to keep records apart. Every veto or registration is removed in a finally block or by
 * try-with-resources, so it cannot affect the tests that run after it.
 */
package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.event.PlayerDataLoadEvent;
import de.velnovex.datasynchronization.api.module.AbstractSyncModule;
import de.velnovex.datasynchronization.api.module.ModuleCommand;
import de.velnovex.datasynchronization.api.module.SyncModule;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What other plug-ins hook in through the public API: vetoes of load, save and purge, and module commands. */
class PublicApiTest {

    @TempDir
    static Path dir;
    static TestServer ts;

    @BeforeAll
    static void start() throws Exception {
        ts = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        ts.close();
    }

    @Test
    void cancelledLoadLeavesTheJoiningPlayerAsHeWas() {
        // The first session stores three diamonds in slot 0 and level 7, so a load that went
        // through would be visible on the next join.
        ts.join("Alice");
        ts.server.execute("give Alice DIAMOND 3");
        ts.server.execute("set Alice level 7");
        ts.quit("Alice");

        AtomicBoolean vetoed = new AtomicBoolean();
        Listener veto = new Listener() {
            @EventHandler
            public void onLoad(PlayerDataLoadEvent event) {
                event.setCancelled(true);
                vetoed.set(true);
            }
        };
        // unregisterAll in the finally block removes the listener even when an assert fails, so
        // later joins in other tests load normally.
        Bukkit.getPluginManager().registerEvents(veto, ts.plugin);
        try {
            StandInPlayer alice = ts.join("Alice");
            // Polls until the listener has run on Alice's join.
            TestServer.await("the load event", vetoed::get);
            ts.onMain(() -> { }); // the task that fired the event (and would apply the data) has run
            // The vetoed load leaves a new player's state: slot 0 is empty and the level is 0.
            assertNull(alice.getInventory().getItem(0));
            assertEquals(0, alice.getLevel());
        } finally {
            HandlerList.unregisterAll(veto);
        }
    }

    @Test
    void cancelledSaveStopsTheQuitSave() {
        ts.join("Bob");
        ts.server.execute("set Bob level 7");
        ts.quit("Bob");
        // The restored join brings back level 7 from storage. The level is then raised to 20, so a
        // save that slipped past the veto would show as 20.
        ts.joinRestored("Bob");
        ts.server.execute("set Bob level 20");

        AtomicBoolean vetoed = new AtomicBoolean();
        // Registration is AutoCloseable, and closing it at the end of the block removes the save
        // veto before Bob joins again.
        try (Registration veto = ts.api().events().onSave(event -> {
            event.setCancelled(true);
            vetoed.set(true);
        })) {
            ts.server.execute("quit Bob");
            // vetoed is checked right after the command returns, which shows the save event fired
            // while the quit command ran.
            assertTrue(vetoed.get());
        }
        // The load queues behind any save of Bob, so a save that went through would show here.
        assertEquals(7, ts.joinRestored("Bob").getLevel());
    }

    @Test
    void cancelledPurgeKeepsTheRecord() {
        ts.join("Carol");
        ts.quit("Carol");
        // The offline-mode UUID is derived from the name and is the key Carol's record is stored
        // under.
        UUID carol = StandInServer.offlineUuid("Carol");

        try (Registration veto = ts.api().events().onPurge(event -> event.setCancelled(true))) {
            // The first command only asks for confirmation. The second command, with confirm,
            // fires the purge event that the veto cancels.
            ts.run("datasync purge Carol", "To go ahead");
            ts.run("datasync purge Carol confirm", "Another plugin cancelled the purge");
        }
        // The refused purge leaves the record in place.
        assertNotNull(ts.api().getPlayerData(carol).join());
    }

    @Test
    void moduleCommandRunsUnderItsDefaultPermission() {
        ModuleCommand hello = new ModuleCommand() {
            @Override public String getName() { return "hello"; }
            @Override public String getDescription() { return "Greets"; }
            @Override public String getUsage() { return "<text>"; }

            @Override
            public boolean execute(CommandSender sender, String[] args) {
                // Returning false without arguments makes the plugin answer with a usage line
                // built from getUsage, which the last run below checks.
                if (args.length == 0) {
                    return false;
                }
                sender.sendMessage(Component.text("Hello " + String.join(" ", args)));
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String[] args) {
                return List.of();
            }
        };
        // The module captures and applies nothing; it only carries the hello command.
        SyncModule greeter = new AbstractSyncModule("greeter", "DataSynchronization") {
            @Override public Map<String, Object> capture(Player player) { return Map.of(); }
            @Override public void apply(Player player, Map<String, Object> data) { }
            @Override public List<ModuleCommand> getCommands() { return List.of(hello); }
        };
        // Registered on the main thread, as a plug-in does in its onEnable.
        AtomicReference<Registration> registration = new AtomicReference<>();
        ts.onMain(() -> registration.set(ts.api().registerModule(greeter)));
        try {
            StandInPlayer dave = ts.join("Dave");
            // This module-level permission alone is not enough: the run is refused and Dave
            // receives no Hello message.
            ts.server.execute("perm Dave datasync.command.greeter true");
            ts.run("as Dave datasync greeter hello world", "You do not have permission");
            assertFalse(dave.messages().stream().anyMatch(line -> line.contains("Hello")));

            // The command runs only once the per-command permission datasync.module.greeter.hello
            // is granted.
            ts.server.execute("perm Dave datasync.module.greeter.hello true");
            ts.run("as Dave datasync greeter hello world", "Hello world");
            ts.run("as Dave datasync greeter hello", "Usage: /datasync greeter hello <text>");
        } finally {
            // Closing the registration on the main thread unregisters the module on the same
            // thread it was registered from.
            ts.onMain(registration.get()::close);
        }
    }
}

/*
 * Subscribes a recorder to every event kind of the bus, then drives one server through a sequence
 * of steps and checks the first recorded event of each type. The steps are registering a module, a
 * quit and a rejoin, the view GUI, a vetoed and a completed purge, a failed load, and closing
 * registrations. Listeners store events in seen, one list per runtime class, and first polls it
 * through TestServer.await. All steps share one server and the player Eve, so order matters. The
 * quit save must come before the rejoin that applies her coins, and each check reads the earliest
 * event, so a later event of the same type never changes it.
 */
package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.event.FailCause;
import de.velnovex.datasynchronization.api.event.LoadCause;
import de.velnovex.datasynchronization.api.event.PlayerDataLoadEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataLoadedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataPurgeEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataPurgedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSaveEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSavedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSyncFailedEvent;
import de.velnovex.datasynchronization.api.event.PlayerViewAppliedEvent;
import de.velnovex.datasynchronization.api.event.PlayerViewOpenedEvent;
import de.velnovex.datasynchronization.api.event.PurgeCause;
import de.velnovex.datasynchronization.api.event.SaveCause;
import de.velnovex.datasynchronization.api.event.SyncModuleDataApplyEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleDataCaptureEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleRegisteredEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleUnregisteredEvent;
import de.velnovex.datasynchronization.api.module.AbstractSyncModule;
import de.velnovex.datasynchronization.api.module.ViewSection;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every events() subscription of the API, and a module's view section in /datasync view. */
class ApiEventsTest {

    /**
     * Fresh folder holding the config and the H2 database file that is opened directly further
     * down.
     */
    @TempDir
    Path dir;

    /**
     * Keyed by the exact runtime class; written from the listeners and read from the test thread,
     * hence the concurrent map and lists.
     */
    private final Map<Class<?>, List<Object>> seen = new ConcurrentHashMap<>();

    private void record(Object event) {
        // computeIfAbsent creates the list on the first event of a class without a race between
        // listeners.
        seen.computeIfAbsent(event.getClass(), type -> new CopyOnWriteArrayList<>()).add(event);
    }

    /** Waits for the first event of that type and returns it. */
    private <E> E first(Class<E> type) {
        // Waits for at least one event of the type, then returns the earliest, which is why a
        // later repeat never changes the checks.
        TestServer.await(type.getSimpleName(), () -> seen.containsKey(type));
        return type.cast(seen.get(type).get(0));
    }

    /** A module with a view section: its coins show as a stack of emeralds. */
    static final class CoinsModule extends AbstractSyncModule {
        /**
         * Coins per player; a player without an entry is captured as 0.
         */
        final Map<UUID, Integer> coins = new ConcurrentHashMap<>();

        CoinsModule() {
            // The first argument matches the sync-modules.viewmod key that the test sets to true
            // at startup.
            super("viewmod", "DataSynchronization");
        }

        @Override public Map<String, Object> capture(Player player) {
            return Map.of("coins", coins.getOrDefault(player.getUniqueId(), 0));
        }
        @Override public void apply(Player player, Map<String, Object> data) {
            // Casting to Number accepts any numeric type the stored map holds, e.g. a stored 7
            // becomes intValue 7.
            coins.put(player.getUniqueId(), ((Number) data.get("coins")).intValue());
        }
        @Override public ViewSection getViewSection() {
            // The stack size comes from the session map, so 7 stored coins show as 7 emeralds,
            // which is checked below.
            return (player, viewId, session) -> List.of(
                    new ItemStack(Material.EMERALD, ((Number) session.get("coins")).intValue()));
        }
    }

    @Test
    void everySubscriptionReceivesItsEvents() throws Exception {
        try (TestServer ts = TestServer.start(dir, "sync-modules.viewmod", true)) {
            EventBus bus = ts.api().events();
            // Subscribed before the recorder, so the test shows that a throwing listener does not
            // stop the ones after it.
            bus.onModuleRegistered(event -> {
                throw new IllegalStateException("a failing listener must not stop the others");
            });
            bus.onModuleRegistered(this::record);
            bus.onModuleUnregistered(this::record);
            // This registration is kept so it can be closed later.
            Registration loaded = bus.onLoaded(this::record);
            bus.onLoad(this::record);
            bus.onSave(this::record);
            bus.onSaved(this::record);
            bus.onPurge(this::record);
            bus.onPurged(this::record);
            bus.onSyncFailed(this::record);
            bus.onViewOpened(this::record);
            bus.onViewApplied(this::record);
            bus.onModuleCapture(this::record);
            bus.onModuleApply(this::record);

            CoinsModule module = new CoinsModule();
            // A one-element array lets the main-thread lambda hand the registration back to the
            // test thread.
            Registration[] registration = new Registration[1];
            ts.onMain(() -> registration[0] = ts.api().registerModule(module));
            assertSame(module, first(SyncModuleRegisteredEvent.class).getModule());

            // Coins are set after the join, so the quit save captures 7 and the rejoin applies
            // {coins=7}.
            UUID eve = ts.join("Eve").getUniqueId();
            module.coins.put(eve, 7);
            ts.quit("Eve");
            assertEquals(SaveCause.QUIT, first(PlayerDataSaveEvent.class).getCause());
            assertEquals(eve, first(PlayerDataSavedEvent.class).getPlayerUuid());
            assertSame(module, first(SyncModuleDataCaptureEvent.class).getModule());
            ts.joinRestored("Eve");
            assertEquals(LoadCause.JOIN, first(PlayerDataLoadEvent.class).getCause());
            assertEquals(eve, first(PlayerDataLoadedEvent.class).getPlayer().getUniqueId());
            assertEquals(Map.of("coins", 7), first(SyncModuleDataApplyEvent.class).getData());

            StandInPlayer admin = ts.join("Admin");
            ts.server.execute("op Admin");
            ts.server.execute("as Admin datasync view Eve");
            PlayerViewOpenedEvent opened = first(PlayerViewOpenedEvent.class);
            assertEquals(eve, opened.getTargetUuid());
            // Opening the view without a snapshot reports index -1.
            assertEquals(-1, opened.getSnapshotIndex());
            // The "more" tab (slot 49) goes to effects, then on through location, flight and recipes to modules.
            for (int i = 0; i < 5; i++) {
                // Each click is awaited by waiting for a different top inventory object; five
                // clicks reach the module section.
                Inventory before = admin.getOpenInventory().getTopInventory();
                ts.server.execute("click Admin 49");
                TestServer.await("the next section", () -> admin.getOpenInventory().getTopInventory() != before);
            }
            // ItemStack equality compares material and amount, so only a stack of exactly 7
            // emeralds matches.
            assertTrue(Arrays.asList(admin.getOpenInventory().getTopInventory().getContents())
                            .contains(new ItemStack(Material.EMERALD, 7)),
                    "the module's view section is not shown");
            // Clicking slot 51 and then confirming is expected to fire the applied event for Eve.
            ts.server.execute("click Admin 51");
            ts.server.execute("as Admin datasync view-confirm");
            assertEquals(eve, first(PlayerViewAppliedEvent.class).getTargetUuid());

            Listener veto = new Listener() {
                @EventHandler
                public void onPurge(PlayerDataPurgeEvent event) {
                    // Vetoes every purge except Eve's: Zed's is cancelled and Eve's goes through.
                    event.setCancelled(!event.getPlayerUuid().equals(eve));
                }
            };
            Bukkit.getPluginManager().registerEvents(veto, ts.plugin);
            // The join and quit leave stored data for Zed to purge.
            ts.join("Zed");
            ts.quit("Zed");
            // The first command answers with a request to confirm; the second carries out the
            // purge.
            ts.run("datasync purge Zed", "confirm");
            ts.run("datasync purge Zed confirm", "cancelled the purge");
            // The earliest purge event is Zed's vetoed one, recorded although it was cancelled.
            PlayerDataPurgeEvent vetoed = first(PlayerDataPurgeEvent.class);
            assertEquals(StandInServer.offlineUuid("Zed"), vetoed.getPlayerUuid());
            assertTrue(vetoed.isCancelled(), "the bus must deliver cancelled events too");
            ts.run("datasync purge Eve", "confirm");
            ts.run("datasync purge Eve confirm", "Eve");
            PlayerDataPurgedEvent purged = first(PlayerDataPurgedEvent.class);
            assertEquals(eve, purged.getPlayerUuid());
            assertEquals(PurgeCause.COMMAND, purged.getCause());

            // The plug-in's own H2 file, opened in MySQL mode from the test alongside the running
            // server.
            String url = "jdbc:h2:file:" + dir.resolve("plugins/DataSynchronization/datasync").toAbsolutePath() + ";MODE=MySQL";
            try (Connection connection = DriverManager.getConnection(url); Statement sql = connection.createStatement()) {
                // Hiding the table makes the next load fail while the server keeps running.
                sql.execute("ALTER TABLE datasync_player_data RENAME TO hidden_player_data");
                ts.join("Finn");
                PlayerDataSyncFailedEvent failed = first(PlayerDataSyncFailedEvent.class);
                assertEquals("Finn", failed.getPlayer().getName());
                assertEquals(FailCause.LOAD_FAILED, failed.getFailCause());
                // Renamed back inside the try block, so later steps can load and save again.
                sql.execute("ALTER TABLE hidden_player_data RENAME TO datasync_player_data");
            }

            loaded.close();
            // The count is taken before the next rejoin.
            int loads = seen.get(PlayerDataLoadedEvent.class).size();
            ts.quit("Eve");
            ts.joinRestored("Eve");
            // joinRestored returns only after its own listener saw the load, so an unchanged count
            // shows that the closed subscription missed it.
            assertEquals(loads, seen.get(PlayerDataLoadedEvent.class).size(), "a closed subscription still receives");

            // Closing runs on the main thread and unregisters the module.
            ts.onMain(registration[0]::close);
            assertSame(module, first(SyncModuleUnregisteredEvent.class).getModule());
        }
    }
}

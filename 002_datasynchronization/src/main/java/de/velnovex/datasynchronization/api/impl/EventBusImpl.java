/*
 * Turns the Bukkit events of the player-data sync lifecycle into calls on plain Consumer
 * listeners. Each event class has its own copy-on-write list. The on* methods add a listener
 * through subscribe and return a Registration that removes it. register hooks this object into
 * Bukkit's plugin manager so the annotated forwarders fire, and each forwarder passes its event to
 * dispatch. dispatch calls the listeners in the order they subscribed and logs any failure instead
 * of throwing it. Until register runs, subscriptions still pile up but no listener is ever called.
 */
package de.velnovex.datasynchronization.api.impl;

import de.velnovex.datasynchronization.api.EventBus;
import de.velnovex.datasynchronization.api.Registration;
import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.event.PlayerDataLoadEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataLoadedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataPurgeEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataPurgedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSaveEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSavedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSyncFailedEvent;
import de.velnovex.datasynchronization.api.event.PlayerViewAppliedEvent;
import de.velnovex.datasynchronization.api.event.PlayerViewOpenedEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleDataApplyEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleDataCaptureEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleRegisteredEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleUnregisteredEvent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * One instance serves both as the public EventBus that callers subscribe to and as the Bukkit
 * Listener that receives the events, so the listener lists are shared between the two roles.
 */
public final class EventBusImpl implements EventBus, Listener {

    // CopyOnWriteArrayList gives us lock-free iteration for dispatch; listeners
    // can be added/removed while events are being dispatched.
    private final CopyOnWriteArrayList<Consumer<PlayerDataLoadEvent>> loadListeners = new CopyOnWriteArrayList<>();
    /**
     * Each list holds listeners for exactly one event class, and its forwarder dispatches only to
     * that list. Subscribing the same Consumer twice adds it twice, so it runs twice per event.
     */
    private final CopyOnWriteArrayList<Consumer<PlayerDataLoadedEvent>> loadedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerDataSaveEvent>> saveListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerDataSavedEvent>> savedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerDataPurgeEvent>> purgeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerDataPurgedEvent>> purgedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerDataSyncFailedEvent>> failedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerViewOpenedEvent>> viewOpenedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerViewAppliedEvent>> viewAppliedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<SyncModuleDataCaptureEvent>> moduleCaptureListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<SyncModuleDataApplyEvent>> moduleApplyListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<SyncModuleRegisteredEvent>> moduleRegisteredListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<SyncModuleUnregisteredEvent>> moduleUnregisteredListeners = new CopyOnWriteArrayList<>();

    /**
     * Bukkit scans this object for its EventHandler methods and binds them to the given plugin's
     * lifecycle.
     */
    public void register(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Every on* method only picks the matching list and delegates to subscribe. The returned
     * Registration is the only way to detach the listener again.
     */
    @Override @NotNull
    public Registration onLoad(@NotNull Consumer<PlayerDataLoadEvent> l) { return subscribe(loadListeners, l); }
    @Override @NotNull
    public Registration onLoaded(@NotNull Consumer<PlayerDataLoadedEvent> l) { return subscribe(loadedListeners, l); }
    @Override @NotNull
    public Registration onSave(@NotNull Consumer<PlayerDataSaveEvent> l) { return subscribe(saveListeners, l); }
    @Override @NotNull
    public Registration onSaved(@NotNull Consumer<PlayerDataSavedEvent> l) { return subscribe(savedListeners, l); }
    @Override @NotNull
    public Registration onPurge(@NotNull Consumer<PlayerDataPurgeEvent> l) { return subscribe(purgeListeners, l); }
    @Override @NotNull
    public Registration onPurged(@NotNull Consumer<PlayerDataPurgedEvent> l) { return subscribe(purgedListeners, l); }
    @Override @NotNull
    public Registration onSyncFailed(@NotNull Consumer<PlayerDataSyncFailedEvent> l) { return subscribe(failedListeners, l); }
    @Override @NotNull
    public Registration onViewOpened(@NotNull Consumer<PlayerViewOpenedEvent> l) { return subscribe(viewOpenedListeners, l); }
    @Override @NotNull
    public Registration onViewApplied(@NotNull Consumer<PlayerViewAppliedEvent> l) { return subscribe(viewAppliedListeners, l); }
    @Override @NotNull
    public Registration onModuleCapture(@NotNull Consumer<SyncModuleDataCaptureEvent> l) { return subscribe(moduleCaptureListeners, l); }
    @Override @NotNull
    public Registration onModuleApply(@NotNull Consumer<SyncModuleDataApplyEvent> l) { return subscribe(moduleApplyListeners, l); }
    @Override @NotNull
    public Registration onModuleRegistered(@NotNull Consumer<SyncModuleRegisteredEvent> l) { return subscribe(moduleRegisteredListeners, l); }
    @Override @NotNull
    public Registration onModuleUnregistered(@NotNull Consumer<SyncModuleUnregisteredEvent> l) { return subscribe(moduleUnregisteredListeners, l); }

    // ---- Bukkit forwarders (one per event class) ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitLoad(PlayerDataLoadEvent e) { dispatch(loadListeners, e); }

    /**
     * MONITOR makes these forwarders run after handlers of every other priority. With
     * ignoreCancelled set to false they still forward events that were cancelled earlier, so
     * subscribers see the final state, including the cancel flag.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitLoaded(PlayerDataLoadedEvent e) { dispatch(loadedListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitSave(PlayerDataSaveEvent e) { dispatch(saveListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitSaved(PlayerDataSavedEvent e) { dispatch(savedListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitPurge(PlayerDataPurgeEvent e) { dispatch(purgeListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitPurged(PlayerDataPurgedEvent e) { dispatch(purgedListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitFailed(PlayerDataSyncFailedEvent e) { dispatch(failedListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitViewOpened(PlayerViewOpenedEvent e) { dispatch(viewOpenedListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitViewApplied(PlayerViewAppliedEvent e) { dispatch(viewAppliedListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitModuleCapture(SyncModuleDataCaptureEvent e) { dispatch(moduleCaptureListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitModuleApply(SyncModuleDataApplyEvent e) { dispatch(moduleApplyListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitModuleRegistered(SyncModuleRegisteredEvent e) { dispatch(moduleRegisteredListeners, e); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBukkitModuleUnregistered(SyncModuleUnregisteredEvent e) { dispatch(moduleUnregisteredListeners, e); }

    // ---- internals ----

    private <E> Registration subscribe(CopyOnWriteArrayList<Consumer<E>> list, Consumer<E> listener) {
        // The listener is added before the Registration exists, so an event dispatched on another
        // thread can reach it before this method returns.
        list.add(listener);
        // Each Registration has its own flag. Several registrations of the same Consumer therefore
        // track their state independently.
        AtomicBoolean closed = new AtomicBoolean(false);
        return new Registration() {
            @Override public void close() {
                // compareAndSet lets only the first close call remove the listener. For example,
                // if the same Consumer was subscribed twice and one registration is closed twice,
                // the second call does nothing and the other registration's copy stays in the
                // list.
                if (closed.compareAndSet(false, true)) {
                    // remove takes out the first equal element, so with duplicates it may remove
                    // the other registration's copy. The count still drops by exactly one.
                    list.remove(listener);
                }
            }
            // This reports only whether close was called. It does not check the list itself.
            @Override public boolean isClosed() { return closed.get(); }
        };
    }

    /**
     * Runs synchronously on whichever thread Bukkit fired the event on. The listeners therefore
     * run before the forwarder, and so the Bukkit call, returns.
     */
    private <E> void dispatch(CopyOnWriteArrayList<Consumer<E>> list, E event) {
        // The loop walks a snapshot of the list taken when iteration starts. A listener added or
        // closed during this loop, even by a listener, only affects later events. A listener
        // closed mid-loop is still called for the current event.
        for (Consumer<E> l : list) {
            try {
                // Catching Throwable also covers Errors. A listener that throws is logged at
                // WARNING with its stack trace, and the loop carries on with the next listener.
                // The exception never reaches Bukkit or the code that fired the event.
                l.accept(event);
            } catch (Throwable t) {
                // Never let a misbehaving listener break dispatch to the rest.
                // We log rather than throw so other listeners downstream still fire.
                Bukkit.getLogger().log(java.util.logging.Level.WARNING,
                        "[DataSync] EventBus listener threw: " + t.getMessage(), t);
            }
        }
    }
}

/*
 * Declares listener registration for the plugin's events: each method takes a Consumer of one
 * event class and returns a non-null Registration for that subscription. The methods come in pairs
 * such as load and loaded, save and saved, purge and purged. Further methods cover sync failures,
 * views being opened and applied, module data capture and apply, and module registration and
 * unregistration.
 */
package de.velnovex.datasynchronization.api;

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

import java.util.function.Consumer;

public interface EventBus {
    /**
     * onLoad and onLoaded take different event classes, so the Consumer's type decides which of
     * the pair a listener receives.
     */
    @NotNull Registration onLoad(@NotNull Consumer<PlayerDataLoadEvent> listener);
    @NotNull Registration onLoaded(@NotNull Consumer<PlayerDataLoadedEvent> listener);
    @NotNull Registration onSave(@NotNull Consumer<PlayerDataSaveEvent> listener);
    @NotNull Registration onSaved(@NotNull Consumer<PlayerDataSavedEvent> listener);
    @NotNull Registration onPurge(@NotNull Consumer<PlayerDataPurgeEvent> listener);
    @NotNull Registration onPurged(@NotNull Consumer<PlayerDataPurgedEvent> listener);
    @NotNull Registration onSyncFailed(@NotNull Consumer<PlayerDataSyncFailedEvent> listener);
    @NotNull Registration onViewOpened(@NotNull Consumer<PlayerViewOpenedEvent> listener);
    @NotNull Registration onViewApplied(@NotNull Consumer<PlayerViewAppliedEvent> listener);
    /**
     * Module capture and apply listeners get their own event types, separate from the player-level
     * load and save events.
     */
    @NotNull Registration onModuleCapture(@NotNull Consumer<SyncModuleDataCaptureEvent> listener);
    @NotNull Registration onModuleApply(@NotNull Consumer<SyncModuleDataApplyEvent> listener);
    @NotNull Registration onModuleRegistered(@NotNull Consumer<SyncModuleRegisteredEvent> listener);
    @NotNull Registration onModuleUnregistered(@NotNull Consumer<SyncModuleUnregisteredEvent> listener);
}

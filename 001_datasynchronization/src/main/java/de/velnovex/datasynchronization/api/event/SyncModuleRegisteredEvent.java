/*
 * Tells listeners that a SyncModule has been registered, holding only that module. The no-arg
 * Event constructor makes it synchronous.
 */
package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.module.SyncModule;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Wird gefeuert, nachdem ein {@link SyncModule} registriert wurde.
 */
public final class SyncModuleRegisteredEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final SyncModule module;

    public SyncModuleRegisteredEvent(@NotNull SyncModule module) {
        this.module = module;
    }

    /**
     * @return Das registrierte Modul
     */
    public @NotNull SyncModule getModule() {
        return module;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}

package de.velnovex.datasynchronization.api.event;

/**
 * Ursache für das endgültige Löschen von Daten.
 */
public enum PurgeCause {
    /** Purge wurde durch einen Befehl ausgelöst. */
    COMMAND,

    /** Purge wurde automatisch ausgelöst. */
    AUTO_PURGE
}

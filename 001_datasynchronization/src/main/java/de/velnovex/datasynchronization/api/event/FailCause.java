package de.velnovex.datasynchronization.api.event;

/**
 * Ursache für einen Synchronisations-Fehler.
 */
public enum FailCause {
    /** Laden der Daten ist fehlgeschlagen. */
    LOAD_FAILED,

    /** Speichern der Daten ist fehlgeschlagen. */
    SAVE_FAILED
}

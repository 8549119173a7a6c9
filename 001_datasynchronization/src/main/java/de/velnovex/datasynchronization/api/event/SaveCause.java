package de.velnovex.datasynchronization.api.event;

/**
 * Ursache für das Speichern von Spieler-Daten.
 */
public enum SaveCause {
    /** Spieler hat das Spiel verlassen. */
    QUIT,

    /** Alle Spieler wurden gespeichert. */
    SAVE_ALL,

    /** Spieler wurde gekickt und Daten gespeichert. */
    SAVE_AND_KICK,

    /** Force-Sync hat Daten zum Netzwerk gepusht. */
    FORCE_SYNC,

    /** Speichervorgang über die API. */
    API
}

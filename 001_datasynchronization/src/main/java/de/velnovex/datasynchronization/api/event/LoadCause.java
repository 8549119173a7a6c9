package de.velnovex.datasynchronization.api.event;

/**
 * Ursache für das Laden von Spieler-Daten.
 */
public enum LoadCause {
    /** Spieler ist gejoint und Daten wurden geladen. */
    JOIN,

    /** Force-Sync hat Daten vom Netzwerk gezogen. */
    FORCE_SYNC,

    /** Remote-Server hat Daten gesendet. */
    REMOTE_SYNC,

    /** Snapshot wurde wiederhergestellt. */
    RESTORE
}

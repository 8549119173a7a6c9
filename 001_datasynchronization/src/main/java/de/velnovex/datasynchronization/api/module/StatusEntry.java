package de.velnovex.datasynchronization.api.module;

/**
 * One key/value row of a status section.
 *
 * @param label render key
 * @param value render value
 * @param level severity of the row
 */
public record StatusEntry(String label, String value, StatusEntry.StatusLevel level) {

    /**
     * The factories only fix the level; label and value are passed through unchanged, including
     * null.
     */
    public static StatusEntry info(String label, String value) {
        return new StatusEntry(label, value, StatusLevel.INFO);
    }


    public static StatusEntry ok(String label, String value) {
        return new StatusEntry(label, value, StatusLevel.OK);
    }


    public static StatusEntry warning(String label, String value) {
        return new StatusEntry(label, value, StatusLevel.WARNING);
    }


    /**
     * ERROR marks a failure and WARNING a degraded state; OK and INFO are for healthy and neutral
     * rows.
     */
    public static StatusEntry error(String label, String value) {
        return new StatusEntry(label, value, StatusLevel.ERROR);
    }

    /**
     * Severity of a row.
     */
    public enum StatusLevel {
        /**
         * neutral information
         */
        INFO,
        /**
         * healthy
         */
        OK,
        /**
         * degraded
         */
        WARNING,
        /**
         * failure
         */
        ERROR
    }
}

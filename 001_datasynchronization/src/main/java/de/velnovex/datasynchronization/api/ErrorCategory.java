/*
 * Six categories for classifying errors, ending with UNKNOWN.
 */
package de.velnovex.datasynchronization.api;

public enum ErrorCategory {
    TRANSIENT,
    PERMANENT,
    NETWORK,
    DATABASE,
    MODULE,
    UNKNOWN
}

/*
 * Receives progress as a current count against a total count.
 */
package de.velnovex.datasynchronization.api;

@FunctionalInterface
public interface ProgressCallback {
    void onProgress(int current, int total);
}

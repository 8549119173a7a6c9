package de.velnovex.datasynchronization.integration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fetches the latest published DataSynchronization version from the SpigotMC
 * legacy resource endpoint and compares it against the currently installed
 * version.
 *
 * <p>Endpoint: {@code https://api.spigotmc.org/legacy/update.php?resource=<id>}
 * returns the plain-text version string (e.g. {@code "1.0.3"}) for the plugin.
 *
 * <p>{@link #check()} sends the request asynchronously and returns a future.
 */
public final class UpdateChecker {

    /**
     * Singleton accessor for placeholder / listener lookup. Set via
     * {@link #register(UpdateChecker)} and reset via {@link #clear()}.
     */
    private static volatile UpdateChecker INSTANCE = null;

    /**
     * This static holder is volatile so threads other than the one calling register() see the
     * current instance; clear() drops the reference.
     */
    public static void register(UpdateChecker checker) { INSTANCE = checker; }
    public static void clear()                         { INSTANCE = null; }
    public static UpdateChecker instance()             { return INSTANCE; }

    /** Our SpigotMC resource ID. */
    private static final int RESOURCE_ID = 135219;
    public  static final String RESOURCE_URL = "https://www.spigotmc.org/resources/" + RESOURCE_ID + "/";
    private static final String ENDPOINT = "https://api.spigotmc.org/legacy/update.php?resource=" + RESOURCE_ID;
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final Logger logger;
    private final String currentVersion;
    private final HttpClient httpClient;

    /** Latest known state. Updated by every {@link #check()} run. */
    private volatile State current = State.notChecked();

    /** Snapshot of the last check result. */
    public record State(String latestVersion, boolean updateAvailable, long lastCheckMillis, String error) {

        public static State notChecked() {
            return new State(null, false, 0L, null);
        }

        /**
         * A lastCheckMillis of 0 appears only in notChecked() and marks a check that has never
         * run.
         */
        public static State checked(String latest, boolean updateAvailable, long now) {
            return new State(latest, updateAvailable, now, null);
        }

        public static State error(String msg) {
            return new State(null, false, System.currentTimeMillis(), msg);
        }
    }

    public UpdateChecker(JavaPlugin plugin, String currentVersion) {
        this.logger = plugin.getLogger();
        this.currentVersion = currentVersion;
        // The same 5-second limit applies to connecting here and to the whole request in check().
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .version(HttpClient.Version.HTTP_2)
                .build();
    }

    /**
     * Runs the HTTP request and updates {@link #current}. Failures are captured
     * into the returned state rather than thrown, so callers do not need to
     * wrap in try/catch.
     */
    public CompletableFuture<State> check() {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ENDPOINT))
                .timeout(TIMEOUT)
                .header("User-Agent", "DataSynchronization/" + currentVersion + " UpdateChecker")
                .header("Accept", "text/plain")
                .GET()
                .build();

        // The callbacks run on HttpClient threads, not the server thread; publish() makes the
        // result visible through the volatile field.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        return publish(State.error("HTTP " + response.statusCode() + " from SpigotMC API"));
                    }
                    // The body is trimmed so surrounding whitespace or a trailing newline does not
                    // break version parsing.
                    String latest = response.body() == null ? "" : response.body().trim();
                    if (latest.isEmpty()) {
                        return publish(State.error("empty response body"));
                    }
                    boolean updateAvailable = isRemoteNewer(latest, currentVersion);
                    return publish(State.checked(latest, updateAvailable, System.currentTimeMillis()));
                })
                .exceptionally(ex -> {
                    // Unwraps the CompletionException so the reported error names the real cause,
                    // such as a timeout or a connect exception.
                    Throwable cause = ex instanceof CompletionException && ex.getCause() != null ? ex.getCause() : ex;
                    return publish(State.error(cause.getClass().getSimpleName() + ": " + cause.getMessage()));
                });
    }

    public State current() { return current; }

    public String currentVersion() { return currentVersion; }

    /**
     * Every check that finds an update logs a warning again; errors are logged only at fine level.
     */
    private State publish(State state) {
        this.current = state;
        if (state.updateAvailable()) {
            logger.warning("DataSynchronization update available: " + currentVersion
                    + " → " + state.latestVersion()
                    + " (" + RESOURCE_URL + ")");
        } else if (state.error() != null) {
            logger.fine("Update check failed: " + state.error());
        }
        return state;
    }

    /**
     * Lightweight dotted-numeric compare. Handles {@code "1.0.3"} vs
     * {@code "1.0.10"} correctly (numeric, not string). If either string
     * cannot be fully parsed as dotted ints, any difference between the two
     * strings counts as a newer remote version.
     */
    static boolean isRemoteNewer(String remote, String local) {
        int[] r = parseVersion(remote);
        int[] l = parseVersion(local);
        if (r == null || l == null) {
            // If either version does not parse, any difference counts as newer. For example, a
            // local "1.0.3-SNAPSHOT" treats even an older remote "1.0.2" as an update.
            return !remote.equals(local);
        }
        // Missing parts count as 0, so "1.1" vs "1.1.0" is not newer, while "1.0.10" vs "1.0.3" is
        // newer because 10 > 3 in the third part.
        int len = Math.max(r.length, l.length);
        for (int i = 0; i < len; i++) {
            int ri = i < r.length ? r[i] : 0;
            int li = i < l.length ? l[i] : 0;
            if (ri != li) return ri > li;
        }
        return false;
    }

    private static int[] parseVersion(String version) {
        if (version == null || version.isEmpty()) return null;
        // split() drops trailing empty parts, so "1.0." parses as [1, 0]. "1..0" has an empty
        // middle part, which fails parsing and gives null, as do negatives and numbers beyond int
        // range.
        String[] parts = version.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                int n = Integer.parseInt(parts[i]);
                if (n < 0) return null;
                out[i] = n;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }
}

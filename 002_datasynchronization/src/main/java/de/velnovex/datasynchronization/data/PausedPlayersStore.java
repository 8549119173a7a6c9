package de.velnovex.datasynchronization.data;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.util.JsonCodec;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persists the paused players of this server in
 * {@code <data folder>/paused-players.json}, so pauses survive a restart.
 *
 * <p><b>File format</b> (JSON object keyed by player UUID):
 *
 * <pre>
 *   {
 *     "&lt;uuid&gt;": {
 *       "reason": "investigating dupe",
 *       "pausedBy": "Admin",
 *       "pausedAtMillis": 1715380800000,
 *       "expiresAtMillis": 0
 *     }
 *   }
 * </pre>
 *
 * <p>{@link #save(Map)} is called with the live pause map from command, API,
 * messaging and scheduler threads; it is serialised on this store and writes
 * through a temporary file that is moved into place.
 */
@Singleton
public final class PausedPlayersStore {

    static final String FILE_NAME = "paused-players.json";

    private final File file;
    private final Logger logger;

    @Inject
    public PausedPlayersStore(JavaPlugin plugin) {
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        this.logger = plugin.getLogger();
    }

    /**
     * Reads the persisted pauses. A missing file gives an empty map; an
     * unreadable file or entry is skipped with a warning. Never returns null.
     */
    @NotNull
    public synchronized Map<UUID, PauseInfo> load() {
        Map<UUID, PauseInfo> out = new HashMap<>();
        // No file is the normal state before the first pause.
        if (!file.isFile()) return out;

        Map<String, Object> root;
        try {
            root = JsonCodec.fromJsonMap(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.warning("Could not read " + FILE_NAME + " — starting with no paused players: " + e.getMessage());
            return out;
        }
        // An empty or "null" file decodes to null.
        if (root == null) return out;

        for (Map.Entry<String, Object> e : root.entrySet()) {
            try {
                UUID uuid = UUID.fromString(e.getKey());
                Map<String, Object> entry = MapUtil.castMap(e.getValue());
                if (entry == null) throw new IllegalArgumentException("not an object");
                out.put(uuid, PauseInfo.fromMap(entry));
            } catch (Exception ex) {
                logger.warning("Skipping unreadable entry '" + e.getKey() + "' in " + FILE_NAME + ": " + ex.getMessage());
            }
        }
        return out;
    }

    /**
     * Writes the given pauses, replacing the file. Failures are logged, not
     * thrown; the in-memory state stays authoritative until the next save.
     */
    public synchronized void save(@NotNull Map<UUID, PauseInfo> paused) {
        // The copy is taken inside the lock, so the last writer always writes the newest state.
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<UUID, PauseInfo> e : new HashMap<>(paused).entrySet()) {
            root.put(e.getKey().toString(), e.getValue().toMap());
        }

        File tmp = new File(file.getParentFile(), FILE_NAME + ".tmp");
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(tmp.toPath(), JsonCodec.prettyGson().toJson(root), StandardCharsets.UTF_8);
            try {
                // Readers see either the old or the complete new file.
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            logger.log(Level.WARNING, "Failed to save " + FILE_NAME, e);
        }
    }
}

/*
 * Reads the plugin's config.yml into typed fields and keeps a second YAML file, modules.yml, for
 * per-module settings. load() must run before the getters mean anything. It writes the default
 * config only if none exists, rereads it, reloads modules.yml, then walks each section. Along the
 * way it clamps numbers into fixed ranges, lowercases enumerated choices and checks them against
 * the VALID_* sets, and replaces unsafe names with fallbacks, logging each correction instead of
 * throwing. The getters return what the last load() stored, and the collection getters hand out
 * read-only views. logConfigWarnings() is a separate pass that only logs advice about risky
 * combinations, and setModuleConfigDefaults() is the only path that writes modules.yml back to
 * disk.
 */
package de.velnovex.datasynchronization.config;

import de.velnovex.datasynchronization.shard.ShardConfig;
import de.velnovex.datasynchronization.shard.ShardNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fields start at the initialiser values below and load() overwrites them. Fields that belong to
 * an optional section absent from config.yml keep whatever they already held, so on a reload they
 * carry over the previous load's values.
 */
public final class ConfigManager {

    /**
     * Accepted storage-method values. load() lowercases the configured value before checking, so
     * 'MariaDB' passes as 'mariadb', and anything else becomes h2.
     */
    private static final Set<String> VALID_STORAGE = new HashSet<>(Arrays.asList("h2", "mariadb", "postgresql", "mongodb"));
    /**
     * Accepted cache.type values after lowercasing; an unknown value falls back to memory.
     */
    private static final Set<String> VALID_CACHE = new HashSet<>(Arrays.asList("memory", "redis", "rabbitmq", "tiered", "none"));
    /**
     * Accepted messaging-service values; an unknown one falls back to auto. logConfigWarnings
     * treats any value other than none and auto as a sign of a multi-server setup.
     */
    private static final Set<String> VALID_MESSAGING = new HashSet<>(Arrays.asList("pluginmsg", "redis", "rabbitmq", "auto", "none"));

    /**
     * Source of config.yml, of the data folder that holds modules.yml, and of the logger.
     */
    private final JavaPlugin plugin;

    private String prefix;
    private String language;

    private String storageMethod;

    /**
     * Never empty after load(): either a name made only of [A-Za-z0-9_-] characters or a generated
     * 'ds-' id.
     */
    private String serverName;
    private String dbAddress = "localhost";
    private String dbDatabase = "minecraft";
    private String dbUsername = "root";
    private String dbPassword = "";

    /**
     * load() clamps maxPoolSize and minIdle each to 1..100 on their own, so minIdle is never
     * compared with maxPoolSize.
     */
    private int maxPoolSize = 20;
    private int minIdle = 2;
    /**
     * Milliseconds; 1_800_000 is 30 minutes, and configured values are clamped to
     * 30_000..3_600_000 (30 s to 1 h).
     */
    private long maxLifetime = 1_800_000;
    /**
     * load() raises negative values to 0 but sets no upper bound.
     */
    private long keepaliveTime = 0;
    /**
     * Milliseconds, clamped to 1_000..60_000.
     */
    private long connectionTimeout = 5_000;
    /**
     * Extra key/value pairs copied from data.pool-settings.properties; rebuilt only when
     * pool-settings exists.
     */
    private Map<String, String> connectionProperties = new HashMap<>();

    /**
     * Both prefixes pass through sanitizeIdentifier, so they hold only [A-Za-z0-9_] characters or
     * their fallback.
     */
    private String tablePrefix = "datasync_";
    private String mongoCollectionPrefix = "";
    /**
     * Not sanitized; read as written from data.mongodb-connection-uri.
     */
    private String mongoConnectionUri = "";

    private boolean storageCompression = false;

    /**
     * Read with a default of -1 and stored without any range check.
     */
    private int syncMinutes;

    private String messagingService;
    private boolean autoPushUpdates;

    private String redisAddress = "localhost";
    private String redisUsername = "";
    private String redisPassword = "";
    private String redisChannel = "datasync:sync";
    /**
     * Clamped to 1..64 connections and 500..30_000 ms when the redis section is present.
     */
    private int redisMaxPoolSize = 4;
    private int redisTimeoutMs = 2_000;

    private String rabbitHost = "localhost";
    /**
     * Clamped to the valid port range 1..65535.
     */
    private int rabbitPort = 5672;
    private String rabbitUsername = "guest";
    private String rabbitPassword = "guest";
    private String rabbitVirtualHost = "/";
    private String rabbitExchange = "datasync.sync";
    // Milliseconds to wait for a RabbitMQ reply.
    private int rabbitTimeoutMs = 5_000;
    // Milliseconds to wait before retrying a failed connection attempt.
    private int rabbitReconnectDelayMs = 5_000;

    private String cacheType;
    /**
     * Clamped to 1..1440 minutes; 30 when the cache section is missing.
     */
    private int cacheTtlMinutes;

    /**
     * Lowercased ids of sync-modules entries whose value is true; entries that are not true are
     * left out.
     */
    private Set<String> enabledSyncModules;

    /**
     * Lowercased world names, matched against lowercased input in isWorldBlacklisted.
     */
    private Set<String> blacklistedWorlds;

    /**
     * Clamped to 1..10_000, default 50.
     */
    private int maxHistoryPerPlayer;

    /**
     * YAML config for per-module settings.
     * Lives alongside config.yml in the plugin data folder.
     */
    private static final String MODULES_FILE_NAME = "modules.yml";
    /**
     * Set by loadModulesConfig. Both stay null until it first runs, which getModuleConfigSection
     * and saveModulesConfig check for.
     */
    private File modulesFile;
    private YamlConfiguration modulesConfig;

    /**
     * Never null after load(): either built from sync-data or taken from SyncSettings.all().
     */
    private SyncSettings syncSettings;

    private boolean autoPurgeEnabled;
    private int autoPurgeDays;
    /**
     * Inactive days are clamped to 1..3650 and the check interval to 1..168 hours (one week).
     */
    private int autoPurgeCheckHours;

    private boolean updateCheckerEnabled = true;

    private boolean kickOnFailedSync;
    /**
     * Empty string when not configured.
     */
    private String kickOnFailedSyncMessage;

    private boolean skipInventorySyncInCreative;

    private boolean webhookEnabled;
    private String webhookUrl;
    /**
     * Uppercased event names from webhook.events; an empty set when the section is missing.
     */
    private Set<String> webhookEvents;

    private boolean kickOnPause;

    private boolean auditLogEnabled;
    /**
     * Clamped to 100..100_000, default 1000.
     */
    private int auditLogMaxEntries;

    // Sharding support
    private ShardConfig shardConfig = ShardConfig.disabled();
    /**
     * Milliseconds, clamped to 500..300_000. It is only overwritten when sharding is enabled.
     */
    private long shardingPerShardTimeoutMs = 10_000L;

    // Pipeline coordinator
    private int pipelineWorkers = 8;
    /**
     * Clamped to 1..128 workers and 100..1_000_000 queued items when the pipeline section exists.
     */
    private int pipelineMaxQueueDepth = 10_000;

    // Session lock TTL.
    private long sessionTtlMillis = 10_000L;
    // Heartbeat interval for renewing session locks; should stay below TTL/2.
    private long sessionHeartbeatMillis = 3_000L;

    /**
     * Stores the plugin only; nothing is read until load() is called.
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Call before using any getter. saveDefaultConfig writes config.yml only when it is missing,
     * and reloadConfig then rereads the file, so edits made since startup are seen. modules.yml is
     * reloaded in the same call. Every invalid value is corrected and logged rather than thrown,
     * so even a bad file yields a usable configuration.
     */
    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        loadModulesConfig();
        FileConfiguration config = plugin.getConfig();
        Logger log = plugin.getLogger();

        prefix = config.getString("prefix", "<color:#00fb9a><bold>DataSync</bold></color> <dark_gray>| </dark_gray>");
        language = config.getString("language", "en");

        // Session-ownership wire formats use ':' and '|' as separators; an un-sanitised
        // server name containing either (or whitespace) would corrupt multi-node sync.
        // Allow only [A-Za-z0-9_-]; otherwise fall back to a generated id.
        String name = config.getString("server-name", "");
        // An empty name skips the check and goes straight to generation. A non-empty invalid name
        // such as 'lobby:1' is logged and blanked so it takes the same path.
        if (!name.isEmpty() && !name.matches("[A-Za-z0-9_\\-]+")) {
            log.warning("server-name '" + name + "' contains characters outside [A-Za-z0-9_-]; "
                    + "falling back to a random id. Session-ownership wire formats use ':' and '|' as "
                    + "separators and cannot safely embed arbitrary names.");
            name = "";
        }
        // The generated id is 'ds-' plus the first 8 characters of a random UUID, 11 characters in
        // all. A new one is drawn on every load(), so a reload without server-name changes this
        // node's name.
        serverName = name.isEmpty() ? "ds-" + UUID.randomUUID().toString().substring(0, 8) : name;

        // Lowercased before validation, so the warning shows the lowercased value.
        storageMethod = config.getString("storage-method", "h2").toLowerCase();
        if (!VALID_STORAGE.contains(storageMethod)) {
            log.warning("Invalid storage-method '" + storageMethod + "', falling back to h2.");
            storageMethod = "h2";
        }

        // Without a data section, every db, pool, prefix and compression field keeps its current
        // value.
        ConfigurationSection data = config.getConfigurationSection("data");
        if (data != null) {
            dbAddress = data.getString("address", "localhost");
            dbDatabase = data.getString("database", "minecraft");
            dbUsername = data.getString("username", "root");
            dbPassword = data.getString("password", "");

            ConfigurationSection pool = data.getConfigurationSection("pool-settings");
            if (pool != null) {
                // Example: maximum-pool-size 150 is logged and stored as 100, and 0 becomes 1.
                maxPoolSize = clampInt(pool.getInt("maximum-pool-size", 20), 1, 100, "maximum-pool-size", log);
                minIdle = clampInt(pool.getInt("minimum-idle", 2), 1, 100, "minimum-idle", log);
                maxLifetime = clampLong(pool.getLong("maximum-lifetime", 1_800_000), 30_000, 3_600_000, "maximum-lifetime", log);
                keepaliveTime = Math.max(0, pool.getLong("keepalive-time", 0));
                connectionTimeout = clampLong(pool.getLong("connection-timeout", 5_000), 1_000, 60_000, "connection-timeout", log);

                // A fresh map replaces the old one, so properties removed from the file disappear
                // on reload.
                connectionProperties = new HashMap<>();
                ConfigurationSection props = pool.getConfigurationSection("properties");
                if (props != null) {
                    for (String key : props.getKeys(false)) {
                        connectionProperties.put(key, props.getString(key));
                    }
                }
            }

            // Example: 'data-sync_' contains '-', so a severe message is logged and 'datasync_' is
            // used instead. An empty value is allowed and means no prefix.
            tablePrefix = sanitizeIdentifier(data.getString("table-prefix", "datasync_"), "datasync_", "table-prefix", log);
            mongoCollectionPrefix = sanitizeIdentifier(data.getString("mongodb-collection-prefix", ""), "", "mongodb-collection-prefix", log);
            mongoConnectionUri = data.getString("mongodb-connection-uri", "");

            storageCompression = data.getBoolean("compression", false);
        }

        syncMinutes = config.getInt("sync-minutes", -1);

        // Defaults to auto when the key is missing, and is lowercased before the check.
        messagingService = config.getString("messaging-service", "auto").toLowerCase();
        if (!VALID_MESSAGING.contains(messagingService)) {
            log.warning("Invalid messaging-service '" + messagingService + "', falling back to auto.");
            messagingService = "auto";
        }

        autoPushUpdates = config.getBoolean("auto-push-updates", true);

        // Same rule as for data: when the section is absent, every redis field keeps its current
        // value.
        ConfigurationSection redis = config.getConfigurationSection("redis");
        if (redis != null) {
            redisAddress = redis.getString("address", "localhost");
            redisUsername = redis.getString("username", "");
            redisPassword = redis.getString("password", "");
            redisChannel = redis.getString("channel", "datasync:sync");
            redisMaxPoolSize = clampInt(redis.getInt("max-pool-size", 4), 1, 64, "redis.max-pool-size", log);
            redisTimeoutMs = clampInt(redis.getInt("timeout-ms", 2_000), 500, 30_000, "redis.timeout-ms", log);
        }

        ConfigurationSection rabbit = config.getConfigurationSection("rabbitmq");
        if (rabbit != null) {
            rabbitHost = rabbit.getString("host", "localhost");
            rabbitPort = clampInt(rabbit.getInt("port", 5672), 1, 65535, "rabbitmq.port", log);
            rabbitUsername = rabbit.getString("username", "guest");
            rabbitPassword = rabbit.getString("password", "guest");
            rabbitVirtualHost = rabbit.getString("virtual-host", "/");
            rabbitExchange = rabbit.getString("exchange", "datasync.sync");
            rabbitTimeoutMs = clampInt(rabbit.getInt("timeout-ms", 5_000), 500, 30_000, "rabbitmq.timeout-ms", log);
            // Both RabbitMQ timings are in milliseconds; the reconnect delay has the higher floor
            // of 1_000.
            rabbitReconnectDelayMs = clampInt(rabbit.getInt("reconnect-delay-ms", 5_000), 1_000, 60_000, "rabbitmq.reconnect-delay-ms", log);
        }

        ConfigurationSection cacheSection = config.getConfigurationSection("cache");
        if (cacheSection != null) {
            // Lowercased here, so the check below covers both the configured value and the
            // default.
            cacheType = cacheSection.getString("type", "memory").toLowerCase();
            cacheTtlMinutes = clampInt(cacheSection.getInt("ttl-minutes", 30), 1, 1440, "cache.ttl-minutes", log);
        } else {
            cacheType = "memory";
            cacheTtlMinutes = 30;
        }
        // Runs after both branches, so an unknown type from the file such as 'disk' is logged and
        // replaced by memory.
        if (!VALID_CACHE.contains(cacheType)) {
            log.warning("Invalid cache type '" + cacheType + "', falling back to memory.");
            cacheType = "memory";
        }

        // Sync modules
        enabledSyncModules = new HashSet<>();
        // Only direct children are read (getKeys(false)), so nested keys under a module are not
        // treated as modules.
        ConfigurationSection modulesSection = config.getConfigurationSection("sync-modules");
        if (modulesSection != null) {
            for (String key : modulesSection.getKeys(false)) {
                if (modulesSection.getBoolean(key, false)) {
                    enabledSyncModules.add(key.toLowerCase());
                }
            }
        }

        // Logged before the remaining sections are parsed, so this summary covers only storage,
        // cache and modules.
        plugin.getLogger().info("Configuration loaded. Storage: " + storageMethod
                + ", Cache: " + cacheType + ", Modules: " + (enabledSyncModules.isEmpty() ? "none" : String.join(", ", enabledSyncModules)));

        maxHistoryPerPlayer = clampInt(config.getInt("history.max-entries-per-player", 50), 1, 10_000, "history.max-entries-per-player", log);

        ConfigurationSection sd = config.getConfigurationSection("sync-data");
        if (sd != null) {
            // Each flag defaults to true when its key is missing, except statistics, which
            // defaults to false.
            syncSettings = new SyncSettings(
                    sd.getBoolean("inventory", true),
                    sd.getBoolean("armor", true),
                    sd.getBoolean("off-hand", true),
                    sd.getBoolean("ender-chest", true),
                    sd.getBoolean("gamemode", true),
                    sd.getBoolean("experience", true),
                    sd.getBoolean("health", true),
                    sd.getBoolean("food", true),
                    sd.getBoolean("air", true),
                    sd.getBoolean("potion-effects", true),
                    sd.getBoolean("location", true),
                    sd.getBoolean("bed-spawn", true),
                    sd.getBoolean("flight", true),
                    sd.getBoolean("recipe-book", true),
                    sd.getBoolean("persistent-data", true),
                    sd.getBoolean("attributes", true),
                    sd.getBoolean("statistics", false)
            );
        } else {
            syncSettings = SyncSettings.all();
        }

        // Sync blacklist config
        blacklistedWorlds = new HashSet<>();
        ConfigurationSection blacklistSection = config.getConfigurationSection("sync-blacklist");
        if (blacklistSection != null) {
            for (String world : blacklistSection.getStringList("worlds")) {
                // Null and whitespace-only names are skipped; the rest are lowercased so matching
                // ignores case.
                if (world != null && !world.isBlank()) blacklistedWorlds.add(world.toLowerCase());
            }
        }
        if (!blacklistedWorlds.isEmpty()) {
            log.info("Sync blacklist: " + blacklistedWorlds.size() + " world(s) — " + String.join(", ", blacklistedWorlds));
        }

        // Update checker config
        ConfigurationSection updateSection = config.getConfigurationSection("update-checker");
        // True when the section is missing, or when its enabled flag is absent or true.
        updateCheckerEnabled = updateSection == null || updateSection.getBoolean("enabled", true);

        // Auto-purge config
        ConfigurationSection purgeSection = config.getConfigurationSection("auto-purge");
        if (purgeSection != null) {
            autoPurgeEnabled = purgeSection.getBoolean("enabled", false);
            autoPurgeDays = clampInt(purgeSection.getInt("inactive-days", 30), 1, 3650, "auto-purge.inactive-days", log);
            autoPurgeCheckHours = clampInt(purgeSection.getInt("check-interval-hours", 24), 1, 168, "auto-purge.check-interval-hours", log);
        } else {
            autoPurgeEnabled = false;
            autoPurgeDays = 30;
            autoPurgeCheckHours = 24;
        }

        // Kick on failed sync config
        kickOnFailedSync = config.getBoolean("kick-on-failed-sync.enabled", false);
        kickOnFailedSyncMessage = config.getString("kick-on-failed-sync.message", "");

        // Skip inventory sync in creative
        skipInventorySyncInCreative = config.getBoolean("skip-inventory-sync-in-creative", false);

        // Webhook config
        ConfigurationSection webhookSection = config.getConfigurationSection("webhook");
        if (webhookSection != null) {
            webhookEnabled = webhookSection.getBoolean("enabled", false);
            webhookUrl = webhookSection.getString("url", "");
            webhookEvents = new HashSet<>();
            List<String> events = webhookSection.getStringList("events");
            // Stored uppercased, so 'abc' and 'ABC' in the file collapse into one entry 'ABC'.
            for (String e : events) webhookEvents.add(e.toUpperCase());
        } else {
            webhookEnabled = false;
            webhookUrl = "";
            webhookEvents = new HashSet<>();
        }

        // Pause config
        ConfigurationSection pauseSection = config.getConfigurationSection("pause");
        if (pauseSection != null) {
            // Kick on pause is on by default, both when the key is missing and when the whole
            // section is missing.
            kickOnPause = pauseSection.getBoolean("kick-on-pause", true);
        } else {
            kickOnPause = true;
        }

        // Audit log config
        ConfigurationSection auditSection = config.getConfigurationSection("audit-log");
        if (auditSection != null) {
            auditLogEnabled = auditSection.getBoolean("enabled", true);
            // Missing section means enabled with 1000 entries; configured limits are clamped to
            // 100..100_000.
            auditLogMaxEntries = clampInt(auditSection.getInt("max-entries", 1000), 100, 100_000, "audit-log.max-entries", log);
        } else {
            auditLogEnabled = true;
            auditLogMaxEntries = 1000;
        }

        // Sharding config. Default: disabled.
        ConfigurationSection shardSection = config.getConfigurationSection("sharding");
        // Sharding is parsed only when the section exists and enabled is true. In every other case
        // shardConfig is reset to disabled and the per-shard timeout keeps its current value.
        if (shardSection != null && shardSection.getBoolean("enabled", false)) {
            List<Map<?, ?>> rawNodes = shardSection.getMapList("nodes");
            List<ShardNode> parsed = new ArrayList<>();
            // Each node's id is its position in the nodes list, starting at 0, so reordering the
            // list changes which id a node gets.
            for (int i = 0; i < rawNodes.size(); i++) {
                Map<?, ?> raw = rawNodes.get(i);
                // Missing or empty fields become null through stringOrNull, and a node is still
                // added even when all its fields are null.
                parsed.add(new ShardNode(
                        i,
                        stringOrNull(raw.get("address")),
                        stringOrNull(raw.get("database")),
                        stringOrNull(raw.get("username")),
                        stringOrNull(raw.get("password")),
                        stringOrNull(raw.get("mongodb-connection-uri"))
                ));
            }
            // An enabled section with no list entries falls back to single-node mode instead of a
            // sharded config with zero nodes.
            if (parsed.isEmpty()) {
                log.warning("[config] sharding.enabled=true but sharding.nodes is empty — falling back to single-node mode.");
                shardConfig = ShardConfig.disabled();
            } else {
                shardConfig = new ShardConfig(true, parsed);
                log.info("Sharding configured with " + parsed.size() + " node(s).");
            }
            // Per-shard timeout budget. Default 10 s.
            long raw = shardSection.getLong("per-shard-timeout-ms", 10_000L);
            // The long is capped at Integer.MAX_VALUE before the int cast so large values do not
            // wrap. For example, 5_000_000_000 becomes Integer.MAX_VALUE and is then clamped to
            // 300_000. The timeout is read even when the node list was empty.
            shardingPerShardTimeoutMs = clampInt((int) Math.min(Integer.MAX_VALUE, raw),
                    500, 300_000, "sharding.per-shard-timeout-ms", log);
        } else {
            shardConfig = ShardConfig.disabled();
        }

        // Pipeline config
        ConfigurationSection pipelineSection = config.getConfigurationSection("pipeline");
        if (pipelineSection != null) {
            pipelineWorkers = clampInt(pipelineSection.getInt("workers", 8), 1, 128, "pipeline.workers", log);
            pipelineMaxQueueDepth = clampInt(pipelineSection.getInt("max-queue-depth", 10_000), 100, 1_000_000, "pipeline.max-queue-depth", log);
        }

        // Session-lock tuning
        ConfigurationSection sessionSection = config.getConfigurationSection("session");
        // Both values are clamped first, and the half-TTL check runs on the clamped values. The
        // check only logs and never changes them. When the section is missing it is skipped and
        // the 10_000/3_000 defaults stay.
        if (sessionSection != null) {
            sessionTtlMillis = clampLong(sessionSection.getLong("ttl-millis", 10_000L), 2_000L, 300_000L, "session.ttl-millis", log);
            sessionHeartbeatMillis = clampLong(sessionSection.getLong("heartbeat-millis", 3_000L), 500L, 60_000L, "session.heartbeat-millis", log);
            // Example: a TTL of 10_000 gives a limit of 5_000, so the default heartbeat of 3_000
            // passes while 6_000 warns. Integer division rounds down, so a TTL of 9_001 gives
            // 4_500.
            if (sessionHeartbeatMillis >= sessionTtlMillis / 2) {
                log.warning("[config] session.heartbeat-millis (" + sessionHeartbeatMillis
                        + ") is >= TTL/2 (" + (sessionTtlMillis / 2) + "); one missed heartbeat will lose the session. "
                        + "Recommended: TTL/3 or less.");
            }
        }
    }

    /**
     * Turns a raw YAML map value into a string and maps both a missing value and an empty string
     * to null; a number such as 3306 becomes "3306".
     */
    private static String stringOrNull(Object raw) {
        if (raw == null) return null;
        String s = raw.toString();
        return s.isEmpty() ? null : s;
    }

    public String getLanguage() { return language; }

    public String getPrefix() { return prefix; }

    public String getServerName() { return serverName; }

    public String getStorageMethod() { return storageMethod; }
    public String getDbAddress() { return dbAddress; }
    public String getDbDatabase() { return dbDatabase; }
    public String getDbUsername() { return dbUsername; }
    public String getDbPassword() { return dbPassword; }

    public int getMaxPoolSize() { return maxPoolSize; }
    public int getMinIdle() { return minIdle; }
    public long getMaxLifetime() { return maxLifetime; }
    public long getKeepaliveTime() { return keepaliveTime; }
    public long getConnectionTimeout() { return connectionTimeout; }
    /**
     * Read-only view of the map held at call time. A later load() that builds a new map does not
     * update views handed out earlier.
     */
    public Map<String, String> getConnectionProperties() { return Collections.unmodifiableMap(connectionProperties); }

    public String getTablePrefix() { return tablePrefix; }

    public String getMongoCollectionPrefix() { return mongoCollectionPrefix; }

    public String getMongoConnectionUri() { return mongoConnectionUri; }

    public boolean isStorageCompression() { return storageCompression; }

    public int getSyncMinutes() { return syncMinutes; }

    public String getMessagingService() { return messagingService; }

    public boolean isAutoPushUpdates() { return autoPushUpdates; }

    public String getRedisAddress() { return redisAddress; }

    public String getRedisUsername() { return redisUsername; }

    public String getRedisPassword() { return redisPassword; }

    public String getRedisChannel() { return redisChannel; }

    public int getRedisMaxPoolSize() { return redisMaxPoolSize; }

    public int getRedisTimeoutMs() { return redisTimeoutMs; }

    public String getRabbitHost() { return rabbitHost; }

    public int getRabbitPort() { return rabbitPort; }

    public String getRabbitUsername() { return rabbitUsername; }

    public String getRabbitPassword() { return rabbitPassword; }

    public String getRabbitVirtualHost() { return rabbitVirtualHost; }

    public String getRabbitExchange() { return rabbitExchange; }

    public int getRabbitTimeoutMs() { return rabbitTimeoutMs; }

    public int getRabbitReconnectDelayMs() { return rabbitReconnectDelayMs; }

    public String getCacheType() { return cacheType; }

    public int getCacheTtlMinutes() { return cacheTtlMinutes; }

    /**
     * Read-only view. Each load() builds a new set, so earlier views keep showing the old one.
     */
    public Set<String> getEnabledSyncModules() { return Collections.unmodifiableSet(enabledSyncModules); }

    /**
     * Returns the YAML config section for a specific sync module, or null if not present.
     * Read from modules.yml in the plugin data folder.
     */
    public ConfigurationSection getModuleConfigSection(String moduleId) {
        // Null both before modules.yml was first loaded and when it has no section for the id.
        if (modulesConfig == null) return null;
        return modulesConfig.getConfigurationSection(moduleId);
    }

    /** Writes the defaults only when the module has no section yet — an existing section is left untouched. */
    public synchronized void setModuleConfigDefaults(String moduleId, Map<String, Object> defaults) {
        // Loads modules.yml lazily, so this also works before load(). The method is synchronized,
        // so two callers cannot interleave their writes and saves.
        if (modulesConfig == null) loadModulesConfig();
        // An existing section means no merge: keys missing inside it are not added.
        if (modulesConfig.getConfigurationSection(moduleId) != null) return;
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            // Keys are written as 'moduleId.key' paths, so key 'interval' for module 'foo' lands
            // at foo.interval.
            modulesConfig.set(moduleId + "." + entry.getKey(), entry.getValue());
        }
        // Saved right away, which creates modules.yml if it did not exist. A failed save is only
        // logged, and the defaults stay in memory.
        saveModulesConfig();
    }

    /**
     * Replaces the in-memory modules config with the file's contents, or with an empty config when
     * the file is missing. The file itself is not created here.
     */
    public void loadModulesConfig() {
        modulesFile = new File(plugin.getDataFolder(), MODULES_FILE_NAME);
        if (modulesFile.exists()) {
            modulesConfig = YamlConfiguration.loadConfiguration(modulesFile);
        } else {
            modulesConfig = new YamlConfiguration();
        }
    }

    private void saveModulesConfig() {
        // Skipped silently when nothing has been loaded yet.
        if (modulesConfig == null || modulesFile == null) return;
        try {
            modulesConfig.save(modulesFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save modules.yml", e);
        }
    }

    public SyncSettings getSyncSettings() { return syncSettings; }

    /**
     * Returns false for null. The empty check is a shortcut before lowercasing, and lowercasing
     * both sides makes the match ignore case.
     */
    public boolean isWorldBlacklisted(String worldName) {
        if (worldName == null || blacklistedWorlds.isEmpty()) return false;
        return blacklistedWorlds.contains(worldName.toLowerCase());
    }

    public int getMaxHistoryPerPlayer() { return maxHistoryPerPlayer; }

    public boolean isAutoPurgeEnabled() { return autoPurgeEnabled; }

    public boolean isUpdateCheckerEnabled() { return updateCheckerEnabled; }
    public int getAutoPurgeDays() { return autoPurgeDays; }
    public int getAutoPurgeCheckHours() { return autoPurgeCheckHours; }

    public boolean isKickOnFailedSync() { return kickOnFailedSync; }
    public String getKickOnFailedSyncMessage() { return kickOnFailedSyncMessage; }

    public boolean isKickOnPause() { return kickOnPause; }

    public boolean isSkipInventorySyncInCreative() { return skipInventorySyncInCreative; }

    public boolean isWebhookEnabled() { return webhookEnabled; }
    public String getWebhookUrl() { return webhookUrl; }
    public Set<String> getWebhookEvents() { return Collections.unmodifiableSet(webhookEvents); }

    public boolean isAuditLogEnabled() { return auditLogEnabled; }
    public int getAuditLogMaxEntries() { return auditLogMaxEntries; }

    public long getShardingPerShardTimeoutMs() { return shardingPerShardTimeoutMs; }

    public ShardConfig getShardConfig() { return shardConfig; }

    public int getPipelineWorkers() { return pipelineWorkers; }
    public int getPipelineMaxQueueDepth() { return pipelineMaxQueueDepth; }

    public long getSessionTtlMillis() { return sessionTtlMillis; }
    public long getSessionHeartbeatMillis() { return sessionHeartbeatMillis; }

    /**
     * Reads only fields set by load(), so it is meaningful only after load(). It logs advice and
     * changes no value.
     */
    public void logConfigWarnings(Logger log) {
        boolean isRemoteStorage = "mariadb".equals(storageMethod)
                || "postgresql".equals(storageMethod)
                || "mongodb".equals(storageMethod);

        // dbPassword is checked for null as well as empty, since getString returns whatever the
        // YAML holds.
        if (isRemoteStorage && (dbPassword == null || dbPassword.isEmpty())) {
            log.warning("[config] Empty DB password with storage-method=" + storageMethod
                    + " — set a password or ensure the DB is only reachable on a private network.");
        }
        if (isRemoteStorage && "root".equalsIgnoreCase(dbUsername)) {
            log.warning("[config] DB username is 'root' — create a dedicated least-privilege user "
                    + "for DataSynchronization instead of using the DB admin account.");
        }

        // H2 is a per-node embedded file, so a multi-server setup would end up with
        // diverging player data. Warn loudly when settings indicate a cluster.
        boolean clusterIndicated = !"none".equalsIgnoreCase(messagingService) && !"auto".equalsIgnoreCase(messagingService)
                || "redis".equalsIgnoreCase(cacheType) || "rabbitmq".equalsIgnoreCase(cacheType);
        // && binds tighter than ||, so clusterIndicated is true when messaging is anything other
        // than none or auto, or when the cache type is redis or rabbitmq. For example, messaging
        // auto with cache redis counts, while messaging auto with cache memory does not.
        if ("h2".equals(storageMethod) && clusterIndicated) {
            log.severe("[config] storage-method=h2 (embedded, per-node file) combined with "
                    + "cluster-indicating settings (messaging-service=" + messagingService
                    + ", cache.type=" + cacheType + "). H2 cannot be shared across servers — each node "
                    + "has its own h2.mv.db with diverging player data. Switch to mariadb, postgresql, "
                    + "or mongodb for multi-server setups, or set messaging-service=none and "
                    + "cache.type=memory if this is a single-server install.");
        }

        // A sanitized prefix can still be empty, because the pattern accepts an empty string.
        if (tablePrefix == null || tablePrefix.isEmpty()) {
            log.warning("[config] Empty table-prefix — risks naming collisions if other plugins share "
                    + "the DB. Recommended: 'datasync_' or similar.");
        }

        // pipeline.workers vs CPU cores: too few workers can starve the queue,
        // too many contend on the same DB pool.
        int cores = Runtime.getRuntime().availableProcessors();
        // Example with 4 cores: 2 workers warns and recommends 8, 4 to 32 workers pass silently,
        // and 33 or more warns.
        if (pipelineWorkers < cores) {
            log.warning("[config] pipeline.workers (" + pipelineWorkers + ") is below CPU core count ("
                    + cores + "). Under sustained quit-storms a slow save can starve the queue. "
                    + "Recommended: " + (2 * cores) + " for single-server, more for proxy networks.");
        } else if (pipelineWorkers > 8 * cores) {
            log.warning("[config] pipeline.workers (" + pipelineWorkers + ") is more than 8× CPU core count ("
                    + cores + "). Excess workers contend on the same DB pool without adding throughput. "
                    + "Recommended: 2–4× cores for single-server, 16–32 for proxy networks.");
        }
    }

    /**
     * Validates a prefix intended for use as a DB table prefix or MongoDB collection prefix.
     *
     * <p>Permitted characters: {@code [A-Za-z0-9_]}. Empty string is valid (= no prefix).
     * On a violation the method logs an error and returns {@code fallback} instead of the
     * raw value.
     */
    private static final Pattern SAFE_IDENTIFIER =
            Pattern.compile("^[A-Za-z0-9_]*$");

    /**
     * Null yields the fallback without logging. A value is either returned unchanged or replaced
     * whole, never trimmed or stripped of its bad characters.
     */
    private static String sanitizeIdentifier(String value, String fallback,
                                              String name, Logger log) {
        if (value == null) return fallback;
        if (!SAFE_IDENTIFIER.matcher(value).matches()) {
            log.severe("Config value '" + name + "' contains characters outside [A-Za-z0-9_]; "
                    + "refusing to use it (falling back to '" + fallback + "'). Got: " + value);
            return fallback;
        }
        return value;
    }

    /**
     * Bounds are inclusive and one warning is logged per corrected value. Example: clampInt(150,
     * 1, 100, ...) logs 'exceeds maximum 100' and returns 100.
     */
    private static int clampInt(int value, int min, int max, String name, Logger log) {
        if (value < min) {
            log.warning("Config value '" + name + "' (" + value + ") is below minimum " + min + ", using " + min + ".");
            return min;
        }
        if (value > max) {
            log.warning("Config value '" + name + "' (" + value + ") exceeds maximum " + max + ", using " + max + ".");
            return max;
        }
        return value;
    }

    /**
     * Same rules as clampInt, for long values such as the pool and session times in milliseconds.
     */
    private static long clampLong(long value, long min, long max, String name, Logger log) {
        if (value < min) {
            log.warning("Config value '" + name + "' (" + value + ") is below minimum " + min + ", using " + min + ".");
            return min;
        }
        if (value > max) {
            log.warning("Config value '" + name + "' (" + value + ") exceeds maximum " + max + ", using " + max + ".");
            return max;
        }
        return value;
    }
}

package de.velnovex.datasynchronization.translation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads translation bundles from {@code <dataFolder>/translations/<lang>.yml}
 * and resolves keys for a specific language at lookup time.
 *
 * <p>Resolution order for {@link #get(String, String, Map)}:
 * <ol>
 *   <li>on-disk bundle of the requested language (the active one by default)</li>
 *   <li>on-disk bundle of the default language</li>
 *   <li>JAR-bundled copy of the requested language</li>
 *   <li>JAR-bundled copy of the default language</li>
 *   <li>literal {@code !key!} sentinel</li>
 * </ol>
 */
public final class TranslationManager {

    private final JavaPlugin plugin;
    private final Logger logger;
    private final Path translationsDir;
    private final Map<String, Map<String, String>> bundles = new ConcurrentHashMap<>();
    /** Pristine bundled bundles, loaded from the JAR at startup as a lookup fallback. */
    private final Map<String, Map<String, String>> bundledFallback = new ConcurrentHashMap<>();

    private volatile String activeLanguage = "en";
    private volatile String defaultLanguage = "en";

    public TranslationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.translationsDir = plugin.getDataFolder().toPath().resolve("translations");
    }

    /**
     * Loads / refreshes the bundle from disk and copies bundled defaults
     * into {@code translations/} when they are missing.
     *
     * <p>The fallback chain for {@link #get(String, String, Map)} is two-tier:
     * the on-disk bundle wins, but if a key is missing there, the lookup
     * falls through to the <em>cached bundled default</em> (loaded from
     * the JAR at startup). That way a translator who edits
     * {@code translations/de.yml} on the fly cannot break a command by
     * accidentally deleting a single required key — the bundled value is
     * the safety net.
     */
    public void load(String activeLanguage, String defaultLanguage) {
        this.activeLanguage = normalize(activeLanguage);
        this.defaultLanguage = normalize(defaultLanguage);
        try {
            Files.createDirectories(translationsDir);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to create translations directory", e);
        }
        // Phase 1: if any bundled translation has bumped its `meta.version`
        // above the on-disk copy, back up the on-disk file with a random
        // suffix and move it out of the way. The subsequent
        // `copyBundledDefault` then writes the newer bundled file into the
        // vacated slot.
        migrateIfOutdated("en.yml");
        migrateIfOutdated("de.yml");
        migrateIfOutdated("es.yml");
        migrateIfOutdated("pt_br.yml");
        migrateIfOutdated("fr.yml");
        migrateIfOutdated("pl.yml");

        // Only files absent on disk are written, so user edits survive unless migration moved them
        // aside first.
        copyBundledDefault("en.yml");
        copyBundledDefault("de.yml");
        copyBundledDefault("es.yml");
        copyBundledDefault("pt_br.yml");
        copyBundledDefault("fr.yml");
        copyBundledDefault("pl.yml");
        // Pre-load bundled defaults so they're ready as a fallback
        // regardless of what the on-disk files contain.
        loadBundledFallback("en.yml");
        loadBundledFallback("de.yml");
        loadBundledFallback("es.yml");
        loadBundledFallback("pt_br.yml");
        loadBundledFallback("fr.yml");
        loadBundledFallback("pl.yml");
        // Runs last so the bundles read from disk include the defaults just copied.
        reload();
    }

    /**
     * Reload all bundles from disk. Bundles whose file is missing or
     * unreadable are simply dropped — lookups will fall through to the
     * default language, then the cached bundled fallback, then {@code !key!}.
     */
    public synchronized void reload() {
        File dir = translationsDir.toFile();
        if (!dir.isDirectory()) {
            logger.warning("Translations directory missing at " + dir.getAbsolutePath()
                    + " \u2014 no bundles will be available. Restart will recreate it from JAR defaults.");
            return;
        }
        File[] files = dir.listFiles((parent, fileName) -> fileName.endsWith(".yml") || fileName.endsWith(".yaml"));
        if (files == null) {
            logger.warning("Failed to enumerate translations directory at " + dir.getAbsolutePath()
                    + " (IO error or permission denied) \u2014 no bundles reloaded.");
            return;
        }
        // Parsed into a separate map first, so a directory read that bails out above leaves the
        // previous bundles untouched.
        Map<String, Map<String, String>> next = new HashMap<>();
        for (File f : files) {
            // "pt_br.yml" becomes "pt_br". A ".yml" and ".yaml" with the same stem share one key,
            // and the later one in listFiles order, which is unspecified, wins.
            String lang = normalize(stripExt(f.getName()));
            Map<String, String> flat = new HashMap<>();
            try {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(f);
                flatten(yaml, "", flat);
                // Reached only if parsing succeeds; a file that throws is left out of this reload
                // entirely.
                next.put(lang, flat);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to load translation file " + f.getName(), e);
            }
        }
        bundles.putAll(next);
        bundles.keySet().retainAll(next.keySet());
        logger.info("Loaded " + bundles.size() + " translation bundle(s): " + bundles.keySet()
                + " (active: " + activeLanguage + ", default: " + defaultLanguage + ")");
    }

    /** Resolve a key using the active language. */
    public String get(String key) {
        return get(key, activeLanguage, Map.of());
    }

    public String get(String key, Map<String, ?> placeholders) {
        return get(key, activeLanguage, placeholders);
    }

    /** Resolve a key with an explicit language override. */
    public String get(String key, String language, Map<String, ?> placeholders) {
        String lang = normalize(language);
        String value = lookup(lang, key);
        // The default language is tried once; when lang is already the default, the second lookup
        // is skipped.
        if (value == null && !lang.equals(defaultLanguage)) {
            value = lookup(defaultLanguage, key);
        }
        // Final safety net: the JAR-bundled default. This catches on-disk
        // files that lack a key and keeps the command functional.
        if (value == null) {
            value = lookupBundled(lang, key);
        }
        if (value == null && !lang.equals(defaultLanguage)) {
            value = lookupBundled(defaultLanguage, key);
        }
        if (value == null) {
            // The sentinel is returned without placeholder substitution.
            return "!" + key + "!";
        }
        return format(value, placeholders);
    }

    /** Substitutes {@code {name}} tokens from the placeholder map. */
    public static String format(String template, Map<String, ?> placeholders) {
        if (placeholders == null || placeholders.isEmpty()) return template;
        String out = template;
        for (Map.Entry<String, ?> e : placeholders.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return out;
    }

    public Set<String> loadedLanguages() {
        // A snapshot, so the caller's set does not change on a later reload.
        return Set.copyOf(bundles.keySet());
    }

    public String activeLanguage() {
        return activeLanguage;
    }

    public String defaultLanguage() {
        return defaultLanguage;
    }

    public Path translationsDir() {
        return translationsDir;
    }

    /** Active language switch — does not reload from disk. */
    public void setActiveLanguage(String language) {
        this.activeLanguage = normalize(language);
    }

    private String lookup(String lang, String key) {
        Map<String, String> bundle = bundles.get(lang);
        return bundle == null ? null : bundle.get(key);
    }

    private String lookupBundled(String lang, String key) {
        Map<String, String> bundle = bundledFallback.get(lang);
        return bundle == null ? null : bundle.get(key);
    }

    private void loadBundledFallback(String resourceName) {
        String path = "translations/" + resourceName;
        try (InputStream in = TranslationManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return;
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                String lang = normalize(stripExt(resourceName));
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
                Map<String, String> flat = new HashMap<>();
                flatten(yaml, "", flat);
                bundledFallback.put(lang, flat);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load bundled fallback for " + resourceName, e);
        }
    }

    private static String normalize(String s) {
        // A null language means "en"; otherwise " DE " becomes "de".
        return s == null ? "en" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String stripExt(String name) {
        // Only the last extension is cut: "a.b.yml" becomes "a.b", and a name with no dot is kept
        // whole.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Compares the on-disk translation's {@code meta.version} with the
     * bundled one (as shipped in this JAR). If the bundled value is
     * strictly higher, the on-disk file is moved to a random-suffixed
     * backup and a warning is logged. The next {@link #copyBundledDefault}
     * call then writes the new bundled file in its place.
     *
     * <p>An on-disk file whose version cannot be read counts as version 0.
     */
    private void migrateIfOutdated(String resourceName) {
        Path onDisk = translationsDir.resolve(resourceName);
        if (!Files.exists(onDisk)) return;
        int bundledVersion = readBundledVersion(resourceName);
        // A bundled file without meta.version never triggers a migration.
        if (bundledVersion <= 0) return; // resource missing or no meta — nothing to compare against
        int onDiskVersion = readOnDiskVersion(onDisk);
        // Equal versions keep the on-disk file, edits included.
        if (onDiskVersion >= bundledVersion) return; // up-to-date or newer
        // %08x always yields eight hex digits, with negative ints shown as two's complement, e.g.
        // "de.yml" plus "00ff12ab" gives "de.yml00ff12ab". That name does not end in .yml or
        // .yaml, so reload never loads the backup as a bundle.
        String suffix = String.format(Locale.ROOT, "%08x", ThreadLocalRandom.current().nextInt());
        Path backup = translationsDir.resolve(resourceName + suffix);
        try {
            Files.move(onDisk, backup);
            logger.warning("Translation " + resourceName + " is outdated (on-disk v"
                    + onDiskVersion + " < bundled v" + bundledVersion + ") \u2014 backed up as "
                    + backup.getFileName() + " and replacing with the bundled version. "
                    + "Merge any custom edits back from the backup if needed.");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to back up outdated translation " + resourceName
                    + " \u2014 leaving on-disk file in place. Plugin will continue with the stale on-disk content.", e);
        }
    }

    private int readBundledVersion(String resourceName) {
        String path = "translations/" + resourceName;
        try (InputStream in = TranslationManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return 0;
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
                return yaml.getInt("meta.version", 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private int readOnDiskVersion(Path file) {
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
            return yaml.getInt("meta.version", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    private void copyBundledDefault(String resourceName) {
        Path target = translationsDir.resolve(resourceName);
        // An existing file is never overwritten here; REPLACE_EXISTING only matters if the file
        // appears between this check and the copy.
        if (Files.exists(target)) return;
        String path = "translations/" + resourceName;
        try (InputStream in = TranslationManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                logger.warning("Bundled translation " + resourceName
                        + " not found on classpath (" + path + ") \u2014 translations directory will be missing this bundle.");
                return;
            }
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            logger.info("Copied bundled translation " + resourceName + " to " + target);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to copy bundled translation " + resourceName, e);
        }
    }

    private static void flatten(ConfigurationSection section, String prefix, Map<String, String> out) {
        // Nested sections become dotted keys: a "reload" entry under "messages" is stored as
        // "messages.reload". Null values are skipped, and other values, lists included, are stored
        // via String.valueOf. meta.version is flattened into the bundle like any other key.
        for (String key : section.getKeys(false)) {
            Object raw = section.get(key);
            String dotted = prefix.isEmpty() ? key : prefix + "." + key;
            if (raw instanceof ConfigurationSection sub) {
                flatten(sub, dotted, out);
            } else if (raw != null) {
                out.put(dotted, String.valueOf(raw));
            }
        }
    }

    static String readResource(InputStream in) throws IOException {
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int count;
            while ((count = r.read(buf)) > 0) sb.append(buf, 0, count);
            return sb.toString();
        }
    }
}

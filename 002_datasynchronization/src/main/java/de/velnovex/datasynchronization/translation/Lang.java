package de.velnovex.datasynchronization.translation;

import java.util.Map;

/**
 * Static accessor for {@link TranslationManager} so plugin internals can
 * resolve strings without holding a reference. Returns the {@code !key!}
 * sentinel while no manager is set.
 */
public final class Lang {

    private static volatile TranslationManager INSTANCE;

    private Lang() {}

    public static void init(TranslationManager manager) {
        INSTANCE = manager;
    }

    public static TranslationManager manager() {
        return INSTANCE;
    }

    public static String get(String key) {
        // Read the volatile field once so the null check and the call see the same manager, even
        // if init runs concurrently.
        TranslationManager m = INSTANCE;
        return m == null ? "!" + key + "!" : m.get(key);
    }

    public static String get(String key, Map<String, ?> placeholders) {
        TranslationManager m = INSTANCE;
        return m == null ? "!" + key + "!" : m.get(key, placeholders);
    }

    /** Convenience single-placeholder helper. */
    public static String get(String key, String placeholderName, Object value) {
        // Map.of throws NullPointerException for a null name or value.
        return get(key, Map.of(placeholderName, value));
    }
}

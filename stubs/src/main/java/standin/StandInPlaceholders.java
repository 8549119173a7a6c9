// Part of the stand-in server (stand-in for PlaceholderAPI).
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** The registered placeholder expansions, and resolving %identifier_params% in a text. */
public final class StandInPlaceholders {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** Called by {@link PlaceholderExpansion#register()}: false if the identifier is taken. */
    public static boolean register(PlaceholderExpansion expansion) {
        StandInPlaceholders registry = ((StandInServer) Bukkit.getServer()).placeholders();
        String identifier = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (registry.expansions.putIfAbsent(identifier, expansion) != null) {
            return false;
        }
        Bukkit.getLogger().info("[PlaceholderAPI] Successfully registered expansion: " + identifier
                + " [" + expansion.getVersion() + "]");
        return true;
    }

    /**
     * Replaces every %identifier_params% whose expansion is registered and answers non-null;
     * the others stay as they are.
     */
    public String resolve(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}

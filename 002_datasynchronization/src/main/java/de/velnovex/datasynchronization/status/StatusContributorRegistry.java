/*
 * Collects status contributors, builds their sections in ascending order value and sends them to a
 * command sender as components parsed from MiniMessage. Built sections are cached for five seconds
 * in an atomic reference. Registering, unregistering or calling invalidate clears that cache, so
 * the next render rebuilds it. renderStatus prints every section under a header, or, given a
 * filter, only sections whose name contains it, ignoring case. A contributor that throws becomes a
 * single error line rather than aborting the output.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * Thread-safe registry of all active {@link StatusContributor} instances.
 */
@Singleton
public final class StatusContributorRegistry {
    /**
     * How long a built snapshot is reused. Within this window every sender sees the same sections,
     * even though contributors were called with the sender that triggered the build.
     */
    private static final long STATUS_TTL_MILLIS = 5_000L;

    private static final Logger LOGGER = Logger.getLogger("DataSync");

    @Inject
    public StatusContributorRegistry(Messenger messenger) {
        this.messenger = messenger;
    }

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * The copy-on-write list lets rendering iterate without locking while other threads register
     * or unregister.
     */
    private final CopyOnWriteArrayList<StatusContributor> contributors = new CopyOnWriteArrayList<>();
    private final Messenger messenger;

    public record RenderedSection(String name, List<StatusEntry> entries) {
    }

    private record CachedStatus(List<RenderedSection> sections, long expiresAtMillis) {
    }

    private final AtomicReference<CachedStatus> statusCache = new AtomicReference<>();

    public void register(StatusContributor contributor) {
        if (contributor == null) return;
        // addIfAbsent compares by equals; a duplicate is only logged at fine level, yet the cache
        // is still cleared below.
        if (!contributors.addIfAbsent(contributor)) {
            LOGGER.fine("StatusContributor already registered: " + contributor.getSectionName());
        }
        invalidate();
    }

    public void unregister(StatusContributor contributor) {
        contributors.remove(contributor);
        invalidate();
    }

    public void invalidate() {
        statusCache.set(null);
    }

    public void renderStatus(CommandSender sender) {
        renderStatus(sender, null);
    }

    public void renderStatus(CommandSender sender, String sectionFilter) {
        if (sectionFilter == null) {
            messenger.send(sender, MINI.deserialize(Lang.get("status.header")));
        }
        // Lowercasing with the root locale keeps matching independent of the server's default
        // locale, so "PIPE" and "pipe" match the same sections.
        String filterLower = sectionFilter == null ? null : sectionFilter.toLowerCase(Locale.ROOT);
        boolean any = false;
        for (RenderedSection section : collectSections(sender)) {
            if (filterLower != null && !section.name.toLowerCase(Locale.ROOT).contains(filterLower)) {
                continue;
            }
            any = true;
            messenger.send(sender, MINI.deserialize(
                    Lang.get("status.section-header", "name", section.name)));
            for (StatusEntry entry : section.entries) {
                if (entry == null) continue;
                // The level only picks a fallback colour: it is applied with colorIfAbsent, so a
                // colour set by the value's own MiniMessage markup wins.
                TextColor valueColor = switch (entry.level()) {
                    case OK -> NamedTextColor.GREEN;
                    case WARNING -> NamedTextColor.YELLOW;
                    case ERROR -> NamedTextColor.RED;
                    case INFO -> NamedTextColor.WHITE;
                };
                Component line;
                String label = entry.label();
                // Entries with a null or empty label print the value indented by two spaces with
                // no label, as the error placeholders and toggle lines do.
                if (label != null && !label.isEmpty()) {
                    line = MINI.deserialize("<color:#00fb9a>%s: </color>".formatted(label))
                            .append(MINI.deserialize(entry.value()).colorIfAbsent(valueColor));
                } else {
                    line = Component.text("  ").append(MINI.deserialize(entry.value()).colorIfAbsent(valueColor));
                }
                messenger.send(sender, line);
            }
        }
        // Reached only with a filter; the not-found message echoes the input as typed, not its
        // lowercased form.
        if (filterLower != null && !any) {
            messenger.send(sender, MINI.deserialize(
                    Lang.get("status.section-not-found", "input", sectionFilter)));
        }
    }

    private List<RenderedSection> collectSections(CommandSender sender) {
        CachedStatus cached = statusCache.get();
        long now = System.currentTimeMillis();
        // Expiry is strict: at exactly expiresAtMillis the snapshot is rebuilt.
        if (cached != null && cached.expiresAtMillis > now) {
            return cached.sections;
        }

        // Sorting an ordered stream is stable, so contributors with equal order keep their
        // registration order.
        List<StatusContributor> sorted = contributors.stream()
                .sorted(Comparator.comparingInt(StatusContributor::getOrder))
                .toList();
        List<RenderedSection> built = new ArrayList<>(sorted.size());
        for (StatusContributor contributor : sorted) {
            try {
                List<StatusEntry> entries = contributor.getStatusEntries(sender);
                // A null or empty result drops the section entirely, header included.
                if (entries == null || entries.isEmpty()) continue;
                // List.copyOf freezes the entries, so later changes to the contributor's list
                // cannot alter the cached snapshot.
                built.add(new RenderedSection(contributor.getSectionName(), List.copyOf(entries)));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "StatusContributor '" + contributor.getSectionName() + "' threw an exception, skipping section", e);
                built.add(new RenderedSection(
                        contributor.getSectionName(),
                        List.of(StatusEntry.error("", "[error loading " + contributor.getSectionName() + "]"))
                ));
            }
        }
        List<RenderedSection> snapshot = List.copyOf(built);
        // Concurrent renders that miss the cache may each rebuild; the last set wins, which costs
        // only a repeated build.
        statusCache.set(new CachedStatus(snapshot, System.currentTimeMillis() + STATUS_TTL_MILLIS));
        return snapshot;
    }
}

package de.velnovex.datasynchronization.api.module;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Contributes an extra section to the status output.
 *
 * <h2>How to use it</h2>
 *
 * <pre><code>
 * new StatusContributor() {
 *     public String getSectionName() {
 *         return "network";
 *     }
 *
 *     public int getOrder() {
 *         return 5;
 *     }
 *
 *     public List&lt;StatusEntry&gt; getStatusEntries(CommandSender sender) {
 *         return List.of(
 *             StatusEntry.ok("cluster", "online"),
 *             StatusEntry.info("group", "hub"));
 *     }
 * };
 * </code></pre>
 */
public interface StatusContributor {

    /**
     * Section header.
     */
    String getSectionName();

    /**
     * Ordering value of the section.
     */
    int getOrder();

    /**
     * Key/value rows of the section.
     */
    List<StatusEntry> getStatusEntries(CommandSender sender);
}

/*
 * Prints a diagnostic block for the sender. It covers the plugin and API versions, the configured
 * storage backend with its table prefix, the messaging and cache types, the server name, the
 * server version and the Java version. It then adds one line about the update check, but only when
 * an UpdateChecker instance exists.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.integration.UpdateChecker;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class VersionSubCommand implements SubCommand {

    private final CommandContext ctx;

    public VersionSubCommand(CommandContext ctx) { this.ctx = ctx; }

    @Override public String name() { return "version"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        MessageUtil.sendRaw(sender, Lang.get("command.version.header"));
        MessageUtil.sendRaw(sender, Lang.get("command.version.plugin",
                "version", ctx.plugin().getPluginMeta().getVersion()));
        // Map.of throws on null values, so every value passed in these maps must be non-null or
        // the command fails with an exception.
        MessageUtil.sendRaw(sender, Lang.get("command.version.api",
                Map.of("version", ctx.dataSync().getAPIVersion(),
                        "major", ctx.dataSync().getAPIVersionMajor(),
                        "minor", ctx.dataSync().getAPIVersionMinor())));
        MessageUtil.sendRaw(sender, Lang.get("command.version.storage",
                Map.of("backend", ctx.configManager().getStorageMethod(),
                        "prefix", ctx.configManager().getTablePrefix())));
        MessageUtil.sendRaw(sender, Lang.get("command.version.messaging",
                "type", ctx.configManager().getMessagingService()));
        MessageUtil.sendRaw(sender, Lang.get("command.version.cache",
                "type", ctx.configManager().getCacheType()));
        MessageUtil.sendRaw(sender, Lang.get("command.version.server-name",
                "name", ctx.configManager().getServerName()));
        MessageUtil.sendRaw(sender, Lang.get("command.version.server",
                "version", Bukkit.getVersion()));
        MessageUtil.sendRaw(sender, Lang.get("command.version.java",
                "version", System.getProperty("java.version")));

        // Without an update checker the update line is skipped entirely.
        var checker = UpdateChecker.instance();
        if (checker == null) return;
        var state = checker.current();
        // A lastCheckMillis of 0 means no check has completed yet. The branches are checked in
        // order, so an error is shown even if updateAvailable is also set.
        if (state.lastCheckMillis() == 0) {
            MessageUtil.sendRaw(sender, Lang.get("command.version.update-checking"));
        } else if (state.error() != null) {
            MessageUtil.sendRaw(sender, Lang.get("command.version.update-error",
                    "error", state.error()));
        } else if (state.updateAvailable()) {
            // The message shows the running version, the latest version and the fixed resource URL
            // from UpdateChecker.
            MessageUtil.sendRaw(sender, Lang.get("command.version.update-available",
                    Map.of("current", checker.currentVersion(),
                            "latest", state.latestVersion(),
                            "url", UpdateChecker.RESOURCE_URL)));
        } else {
            MessageUtil.sendRaw(sender, Lang.get("command.version.update-up-to-date"));
        }
    }
}

/*
 * Handles the translation administration subcommand with three actions: reloading the language
 * files, switching the active language, or showing the active, default and loaded languages. A
 * missing argument falls back to info. Reload and set both write an audit entry with action
 * RELOAD, wildcard target fields, and the sender's name or "console" as the actor.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.translation.TranslationManager;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TranslationsSubCommand implements SubCommand {

    private final CommandContext ctx;

    public TranslationsSubCommand(CommandContext ctx) { this.ctx = ctx; }

    @Override public String name() { return "translations"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        TranslationManager mgr = Lang.manager();
        // Lang.manager() can return null, so the command stops with a fixed English message rather
        // than a translated one.
        if (mgr == null) {
            MessageUtil.sendError(sender, "Translation manager not initialised.");
            return;
        }
        // The action is lower-cased, so "Reload" and "RELOAD" match too.
        String sub = args.length >= 2 ? args[1].toLowerCase() : "info";
        switch (sub) {
            case "reload" -> {
                try {
                    mgr.reload();
                    // The audit entry is written only after reload() returns. If it throws, no
                    // audit entry is recorded and the error text is sent instead.
                    ctx.auditLog().record("*", "*", AuditEntry.Action.RELOAD,
                            sender instanceof Player ? sender.getName() : "console",
                            "translations:reload");
                    MessageUtil.send(sender, Lang.get("translations.reloaded",
                            Map.of("count", mgr.loadedLanguages().size(),
                                    "languages", String.join(", ", mgr.loadedLanguages()))));
                } catch (Exception e) {
                    MessageUtil.send(sender, Lang.get("translations.reload-failed",
                            "error", String.valueOf(e.getMessage())));
                }
            }
            case "set" -> {
                if (args.length < 3) {
                    MessageUtil.sendError(sender, "Usage: /datasync translations set \\<lang>");
                    return;
                }
                // The code is lower-cased before an exact contains check, so a loaded language
                // stored with upper-case letters could never be selected here.
                String requested = args[2].toLowerCase();
                if (!mgr.loadedLanguages().contains(requested)) {
                    MessageUtil.send(sender, Lang.get("translations.language-unknown",
                            Map.of("lang", requested,
                                    "languages", String.join(", ", mgr.loadedLanguages()))));
                    return;
                }
                // The previous language is read before switching so the audit detail records the
                // change, for example "translations:set en->de".
                String previous = mgr.activeLanguage();
                mgr.setActiveLanguage(requested);
                ctx.auditLog().record("*", "*", AuditEntry.Action.RELOAD,
                        sender instanceof Player ? sender.getName() : "console",
                        "translations:set " + previous + "->" + requested);
                MessageUtil.send(sender, Lang.get("translations.language-set", "lang", requested));
            }
            // An explicitly empty argument is treated the same as info.
            case "info", "" -> MessageUtil.send(sender, Lang.get("translations.active",
                    Map.of("lang", mgr.activeLanguage(),
                            "default", mgr.defaultLanguage(),
                            "languages", String.join(", ", mgr.loadedLanguages()))));
            default -> MessageUtil.sendError(sender, "Usage: /datasync translations [reload|set \\<lang>|info]");
        }
    }
}

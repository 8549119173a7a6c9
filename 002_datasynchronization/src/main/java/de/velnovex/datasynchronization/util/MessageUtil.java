/*
 * Static helpers that turn MiniMessage strings into Adventure components and hand them to one
 * shared Messenger. init must run before any send call, because the messenger starts null and the
 * prefix starts empty. send puts the configured prefix in front of the text. The error, success
 * and info helpers wrap the text in color tags and then go through send. The key variants first
 * look up their text through Lang.
 */
package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.translation.Lang;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public final class MessageUtil {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * Stays empty until init runs, and a null or empty configured prefix also leaves it empty, so
     * send then adds nothing in front.
     */
    private static Component prefix = Component.empty();
    /**
     * Null until init sets it; every send method goes through it.
     */
    private static Messenger messenger;

    private MessageUtil() {}

    public static void init(ConfigManager config, Messenger platformMessenger) {
        String raw = config.getPrefix();
        prefix = (raw != null && !raw.isEmpty()) ? MINI.deserialize(raw) : Component.empty();
        messenger = platformMessenger;
    }

    public static void send(CommandSender sender, String miniMessage) {
        // The prefix is appended to the front here, which is the only difference from sendRaw.
        messenger.send(sender, prefix.append(MINI.deserialize(miniMessage)));
    }

    public static void sendRaw(CommandSender sender, String miniMessage) {
        messenger.send(sender, MINI.deserialize(miniMessage));
    }

    public static void sendError(CommandSender sender, String miniMessage) {
        // The caller's text is put inside the wrapping tags before parsing, so any tags it
        // contains are parsed together with them.
        send(sender, "<color:#ff3300>Error:</color> <color:#ff7e5e>" + miniMessage + "</color>");
    }

    public static void sendSuccess(CommandSender sender, String miniMessage) {
        send(sender, "<color:#00fb9a>" + miniMessage + "</color>");
    }

    public static void sendInfo(CommandSender sender, String miniMessage) {
        send(sender, "<color:#00fb9a>⏵ " + miniMessage + "</color>");
    }

    public static void sendComponent(CommandSender sender, Component component) {
        messenger.send(sender, component);
    }

    public static void sendPlain(CommandSender sender, String text) {
        // The text goes to the messenger as is, without MiniMessage parsing or the prefix.
        messenger.sendPlain(sender, text);
    }

    public static void sendKey(CommandSender sender, String key, Map<String, ?> placeholders) {
        send(sender, Lang.get(key, placeholders));
    }

    public static void sendKey(CommandSender sender, String key) {
        send(sender, Lang.get(key));
    }

    public static void sendKey(CommandSender sender, String key, String placeholderName, Object value) {
        send(sender, Lang.get(key, placeholderName, value));
    }

    public static void sendErrorKey(CommandSender sender, String key, Map<String, ?> placeholders) {
        sendError(sender, Lang.get(key, placeholders));
    }

    public static void sendErrorKey(CommandSender sender, String key) {
        sendError(sender, Lang.get(key));
    }
}

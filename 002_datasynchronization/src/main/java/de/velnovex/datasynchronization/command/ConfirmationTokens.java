package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.util.MessageUtil;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds pending destructive-action confirmations between two consecutive command
 * invocations.
 *
 * <p>A confirmation token is registered on the first invocation (without the
 * {@code confirm} keyword) and consumed on the second (with it). Per-sender isolation
 * means a console operator and an in-game player can each have one outstanding
 * confirmation without colliding.
 *
 * <p>Tokens auto-expire — defaults to {@link #DEFAULT_TTL} (15 seconds). Stale tokens are
 * cleared on every {@link #require} call.
 */
@Singleton
public final class ConfirmationTokens {

    /** Default token TTL. */
    public static final Duration DEFAULT_TTL = Duration.ofSeconds(15);

    /**
     * The action key and its absolute wall-clock expiry in milliseconds.
     */
    private record Pending(String action, long expiryMillis) {}

    /**
     * One entry per sender key. A new prompt replaces any earlier pending action for that sender.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final long ttlMillis;

    /**
     * Injection always uses this constructor, so injected instances get DEFAULT_TTL.
     */
    @Inject
    public ConfirmationTokens() {
        this(DEFAULT_TTL);
    }

    /**
     * Lets callers supply a custom TTL.
     *
     * @param ttl token lifetime
     */
    public ConfirmationTokens(Duration ttl) {
        // With a zero or negative TTL, a token expires at or before creation. The next require
        // call sweeps it, and every confirm fails.
        this.ttlMillis = ttl.toMillis();
    }

    /**
     * Manages the confirmation flow for a destructive action:
     *
     * <ul>
     *   <li>If {@code hasConfirm} is {@code true} and a matching unexpired token exists,
     *       the token is consumed and the method returns {@code true}.</li>
     *   <li>If {@code hasConfirm} is {@code true} but no usable token exists, any pending
     *       token is discarded, an error is sent to the sender and the method returns
     *       {@code false}.</li>
     *   <li>If {@code hasConfirm} is {@code false}, the action is registered as a pending
     *       token, {@code prompt} is sent to the sender, and the method returns
     *       {@code false}.</li>
     * </ul>
     *
     * @param sender      the command sender to send messages to and namespace tokens by
     * @param hasConfirm  whether the {@code confirm} keyword was present in the args
     * @param action      a unique key for the destructive action (e.g. {@code "wipe:Steve"})
     * @param prompt      the confirmation prompt to send on the first invocation
     * @return {@code true} if the caller should proceed, {@code false} otherwise
     */
    public boolean require(CommandSender sender, boolean hasConfirm, String action, String prompt) {
        String key = senderKey(sender);
        long now = System.currentTimeMillis();
        // Sweeping before the lookup means an expired token is never matched.
        sweepExpired(now);

        if (hasConfirm) {
            // The token is removed before it is checked, so it is single-use. A confirm with the
            // wrong action also discards it, and the sender must start over.
            Pending existing = pending.remove(key);
            // The action must match exactly, case-sensitively, so confirming against a different
            // target fails.
            if (existing != null && existing.action.equals(action) && now < existing.expiryMillis) {
                return true;
            }
            MessageUtil.sendError(sender, "No matching pending confirmation — run the command without <color:#00fb9a>confirm</color> first.");
            return false;
        }

        // Each unconfirmed invocation restarts the TTL from now.
        pending.put(key, new Pending(action, now + ttlMillis));
        MessageUtil.sendRaw(sender, prompt);
        // Returns false even after registering, so the caller stops until the confirm invocation
        // arrives.
        return false;
    }

    /**
     * Removes entries whose expiry has passed.
     */
    private void sweepExpired(long now) {
        pending.values().removeIf(entry -> now >= entry.expiryMillis);
    }

    /**
     * Returns the number of currently-pending tokens.
     */
    public int size() {
        return pending.size();
    }

    /**
     * Returns the configured token TTL in milliseconds.
     */
    public long ttlMillis() {
        return ttlMillis;
    }

    /**
     * Per-sender key — each sender gets at most one outstanding confirmation.
     */
    private static String senderKey(CommandSender sender) {
        // All non-player senders share the "console" slot and can overwrite each other's pending
        // confirmation.
        return sender instanceof Player p ? p.getUniqueId().toString() : "console";
    }
}

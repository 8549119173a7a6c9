package de.velnovex.datasynchronization.webhook;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.util.JsonCodec;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Posts notable events (sync failures, kicks, circuit-breaker changes,
 * pauses) to the HTTP webhook configured under {@code webhook} in
 * {@code config.yml}.
 *
 * <p>Only events listed in {@code webhook.events} are sent. The message is a
 * Discord-style JSON body:
 *
 * <pre>
 *   { "embeds": [ { "title": "...", "description": "...",
 *                   "footer": { "text": "Server: lobby · SYNC_FAILURE" } } ] }
 * </pre>
 *
 * <p>{@link #send} never blocks and never throws: the request is sent
 * asynchronously and failures are only logged.
 */
@Singleton
public final class WebhookService {

    /** Events that can be posted; {@code webhook.events} lists them by name. */
    public enum WebhookEvent {
        SYNC_FAILURE,
        PLAYER_KICKED,
        CIRCUIT_BREAKER_OPEN,
        CIRCUIT_BREAKER_CLOSED,
        PLAYER_PAUSED,
        PLAYER_RESUMED
    }

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final ConfigManager config;
    private final Logger logger;

    /** Created by {@link #init()}, released by {@link #shutdown()}. */
    private volatile HttpClient httpClient;

    @Inject
    public WebhookService(ConfigManager config, JavaPlugin plugin) {
        this.config = config;
        this.logger = plugin.getLogger();
    }

    /** Creates the HTTP client and reports the webhook state. */
    public void init() {
        httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        if (!isEnabled()) return;
        if (config.getWebhookEvents().isEmpty()) {
            logger.warning("Webhook is enabled but webhook.events is empty — nothing will be sent.");
        } else {
            logger.info("Webhook enabled for events: " + config.getWebhookEvents());
        }
    }

    /** Whether the webhook is switched on and has a URL. */
    public boolean isEnabled() {
        String url = config.getWebhookUrl();
        return config.isWebhookEnabled() && url != null && !url.isBlank();
    }

    /**
     * Posts the event if the webhook is enabled and the event is listed in
     * {@code webhook.events}. MiniMessage tags in {@code title} and
     * {@code body} are stripped.
     */
    public void send(@NotNull WebhookEvent event, @NotNull String title, @NotNull String body) {
        try {
            HttpClient client = httpClient;
            // The configured names are uppercased by ConfigManager.
            if (client == null || !isEnabled() || !config.getWebhookEvents().contains(event.name())) return;

            MiniMessage mm = MiniMessage.miniMessage();
            Map<String, Object> embed = Map.of(
                    "title", mm.stripTags(title),
                    "description", mm.stripTags(body),
                    "footer", Map.of("text", "Server: " + config.getServerName() + " · " + event.name()));
            String json = JsonCodec.toJson(Map.of("embeds", List.of(embed)));

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(config.getWebhookUrl().trim()))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "DataSynchronization Webhook")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .whenComplete((response, ex) -> {
                        if (ex != null) {
                            logger.warning("Webhook " + event.name() + " failed: " + ex.getMessage());
                        } else if (response.statusCode() / 100 != 2) {
                            logger.warning("Webhook " + event.name() + " rejected: HTTP " + response.statusCode());
                        }
                    });
        } catch (Exception e) {
            // E.g. a malformed URL, or the client shut down concurrently.
            logger.warning("Webhook " + event.name() + " could not be sent: " + e);
        }
    }

    /** Stops accepting new requests; requests in flight finish on their own. */
    public void shutdown() {
        HttpClient client = httpClient;
        httpClient = null;
        if (client != null) client.shutdown();
    }
}

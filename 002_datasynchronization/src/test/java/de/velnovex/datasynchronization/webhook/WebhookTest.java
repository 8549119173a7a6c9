/*
 * Starts a local JDK HttpServer as the webhook receiver and records each request body. The plugin
 * is configured to post only player_paused events to it. Pausing Alice must produce one JSON post.
 * Its first embed carries her name in the title, the reason in the description, and the server
 * name and event in the footer. The test then resumes Alice, whose event is not listed, and pauses
 * Bob. Exactly two posts must arrive, so an unlisted event that posts anything fails the test.
 */
package de.velnovex.datasynchronization.webhook;

import de.velnovex.datasynchronization.TestServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Webhook notices: listed events are posted to webhook.url, others are not. */
class WebhookTest {

    @TempDir
    Path dir;

    @Test
    void pausePostsAndUnlistedResumePostsNothing() throws Exception {
        // A CopyOnWriteArrayList is used because the handler runs on the HttpServer's threads
        // while the test thread reads the list.
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which getAddress reports when the webhook URL
        // is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body. close() ends the exchange.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        // server-name "node-a" is expected again in the embed footer.
        try (TestServer ts = TestServer.start(dir, "server-name", "node-a", "webhook.enabled", true,
                "webhook.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook",
                "webhook.events", List.of("player_paused"))) {
            // Both players join and quit so each has stored data to pause.
            for (String name : List.of("Alice", "Bob")) {
                ts.join(name);
                ts.quit(name);
            }
            // The words after the player name, "dupe check", become the pause reason shown in the
            // description.
            ts.run("datasync pause Alice dupe check", "Paused the sync of Alice");
            TestServer.await("the pause webhook", () -> posts.size() == 1);
            JsonObject embed = JsonParser.parseString(posts.get(0)).getAsJsonObject()
                    .getAsJsonArray("embeds").get(0).getAsJsonObject();
            assertTrue(embed.get("title").getAsString().contains("Alice"), embed.toString());
            assertTrue(embed.get("description").getAsString().contains("dupe check"), embed.toString());
            assertEquals("Server: node-a · PLAYER_PAUSED", embed.getAsJsonObject("footer").get("text").getAsString());

            // PLAYER_RESUMED is not listed: the resume posts nothing, the next pause does.
            ts.run("datasync resume Alice", "Resumed the sync of Alice");
            ts.run("datasync pause Bob", "Paused the sync of Bob");
            TestServer.await("the second pause webhook", () -> posts.size() >= 2);
            // Waiting for at least two posts, then pausing before the exact check, gives a late
            // extra post time to arrive and fail the count.
            Thread.sleep(300);
            assertEquals(2, posts.size(), posts.toString());
            assertTrue(posts.get(1).contains("Bob") && posts.get(1).contains("PLAYER_PAUSED"), posts.get(1));
        } finally {
            // The HTTP server is stopped even when the plugin server or an assertion fails.
            // stop(0) does not wait for open exchanges.
            http.stop(0);
        }
    }
}

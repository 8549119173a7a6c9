/*
 * Starts one server with Redis messaging on a channel and server name unique to the run. It checks
 * that custom-message and update subscriptions receive what this server publishes and stop
 * receiving once their registration is closed. publishUntil repeats each publish until the
 * condition holds, since delivery happens on another thread.
 */
package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Custom messages and update notices between servers through the API, over Redis. */
class ApiMessagingTest {

    @TempDir
    Path dir;

    /** Publishes until the subscribers got it: a subscription is only live once its thread has subscribed. */
    private static void publishUntil(Runnable publish, BooleanSupplier received) throws InterruptedException {
        // Up to 100 tries 100 ms apart, about 10 seconds, before failing; repeated publishes may
        // deliver a message more than once, which contains tolerates.
        for (int i = 0; i < 100; i++) {
            publish.run();
            Thread.sleep(100);
            if (received.getAsBoolean()) {
                return;
            }
        }
        fail("message not received");
    }

    @Test
    void customMessagesAndUpdatesReachTheSubscribersUntilClosed() throws Exception {
        // A random tag keeps the channel, message tag and server name apart from other runs using
        // the same Redis instance.
        String tag = "msg-" + UUID.randomUUID().toString().substring(0, 8);
        try (TestServer ts = TestServer.start(dir, "messaging-service", "redis", "redis.address", "127.0.0.1:6379",
                "redis.channel", "datasync:" + tag, "server-name", tag)) {
            DataSynchronizationAPI api = ts.api();
            assertEquals("redis", api.getMessagingServiceType());
            assertTrue(api.isMessagingServiceHealthy());

            List<String> first = new CopyOnWriteArrayList<>();
            List<String> second = new CopyOnWriteArrayList<>();
            Registration one = api.onCustomMessage(tag, first::add);
            Registration two = api.onCustomMessage(tag, second::add);
            // Both subscriptions on the same tag must receive the message.
            publishUntil(() -> api.publishCustomMessage(tag, "hello"),
                    () -> first.contains("hello") && second.contains("hello"));
            one.close();
            assertTrue(one.isClosed());
            // Waiting until second has "again" proves delivery happened, so its absence from first
            // comes from the close and not from timing.
            publishUntil(() -> api.publishCustomMessage(tag, "again"), () -> second.contains("again"));
            assertFalse(first.contains("again"), "a closed subscription still receives");
            two.close();

            List<UUID> updates = new CopyOnWriteArrayList<>();
            List<UUID> others = new CopyOnWriteArrayList<>();
            Registration update = api.onUpdate(updates::add);
            // This handler is never closed and keeps receiving the later update.
            api.onUpdate(others::add);
            UUID changed = UUID.randomUUID();
            publishUntil(() -> api.publishUpdate(changed), () -> updates.contains(changed) && others.contains(changed));
            update.close();
            UUID later = UUID.randomUUID();
            // Waiting for others again proves the update was delivered before the closed handler
            // is checked.
            publishUntil(() -> api.publishUpdate(later), () -> others.contains(later));
            assertFalse(updates.contains(later), "a closed update handler still receives");
        }
    }
}

/*
 * Drives the overview GUI's search through the test server's text commands: click the search slot,
 * answer in chat, then inspect the overview that reopens. Alice, Bob and Bobby are stored first,
 * so the answer "bo" has two matches and one non-match. Matching "Bob" also shows that case is
 * ignored. The helpers read the top inventory. isView checks the holder type, heads collects the
 * names of player heads in the content rows, and awaitOverview polls until a predicate on those
 * names holds. A second search answered with "cancel" confirms that chat returns to normal and
 * that the filter does not outlive the closed session.
 */
package de.velnovex.datasynchronization.view;

import de.velnovex.datasynchronization.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The overview GUI's search button: a name typed in chat filters the overview, "cancel" aborts. */
class OverviewSearchTest {

    @TempDir
    Path dir;

    @Test
    void typedNameFiltersOverviewAndCancelLeavesItUnfiltered() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            for (String name : List.of("Alice", "Bob", "Bobby")) {
                ts.join(name);
                ts.quit(name);
            }
            StandInPlayer admin = ts.join("Admin");
            // Admin is made an operator so the view command and its GUI are allowed.
            ts.server.execute("op Admin");

            ts.server.execute("as Admin /datasync view");
            // containsAll rather than equals, because other stored players besides the three may
            // be listed.
            awaitOverview(admin, names -> names.containsAll(Set.of("Alice", "Bob", "Bobby")));

            ts.server.execute("click Admin " + ViewLayout.OVERVIEW_SEARCH_SLOT);
            // A start index of 0 searches all of Admin's messages for the prompt.
            TestServer.awaitLine(admin::messages, 0, "Type part of a player name");
            // Chat is sent only after the overview has closed, so the answer goes to the search
            // prompt and not to an open GUI.
            TestServer.await("search closes the overview", () -> !isView(admin));
            ts.server.execute("chat Admin bo");
            // Both filtered names are required, and nothing else, so Alice's absence is checked
            // too.
            Inventory filtered = awaitOverview(admin, names -> names.equals(Set.of("Bob", "Bobby")));
            assertTrue(admin.getOpenInventory().getTitle().contains("\"bo\""), admin.getOpenInventory().getTitle());
            assertTrue(plain(filtered.getItem(ViewLayout.OVERVIEW_SEARCH_SLOT)).contains("bo"));
            // The answer is taken out of the chat.
            assertFalse(admin.messages().stream().anyMatch(line -> line.contains("<Admin> bo")));

            // The mark makes the later waits skip the lines produced by the first search.
            int mark = admin.messages().size();
            ts.server.execute("click Admin " + ViewLayout.OVERVIEW_SEARCH_SLOT);
            TestServer.await("search closes the overview", () -> !isView(admin));
            // The answer is padded and capitalized, so "cancel" must be recognized after trimming
            // and regardless of case.
            ts.server.execute("chat Admin  Cancel ");
            TestServer.awaitLine(admin::messages, mark, "Search cancelled.");
            assertFalse(isView(admin));
            // The next chat line is chat again, and the filter lived only on the closed session.
            ts.server.execute("chat Admin hello");
            TestServer.awaitLine(admin::messages, mark, "<Admin> hello");
            ts.server.execute("as Admin /datasync view");
            awaitOverview(admin, names -> names.containsAll(Set.of("Alice", "Bob", "Bobby")));
            // A title without a quote shows that the new session has no search term.
            assertFalse(admin.getOpenInventory().getTitle().contains("\""), admin.getOpenInventory().getTitle());
        }
    }

    /**
     * The holder type tells the plugin's view inventories apart from any other open inventory.
     */
    private static boolean isView(StandInPlayer player) {
        return player.getOpenInventory().getTopInventory().getHolder() instanceof ViewRenderer.ViewHolder;
    }

    /** Waits for an open overview whose player heads satisfy {@code expected}; returns it. */
    private static Inventory awaitOverview(StandInPlayer player, java.util.function.Predicate<Set<String>> expected) {
        // Polled because the GUI updates after the command returns. Requiring "Players" in the
        // title keeps a player view from counting as the overview.
        TestServer.await("overview with the expected heads", () -> isView(player)
                && player.getOpenInventory().getTitle().contains("Players")
                && expected.test(heads(player.getOpenInventory().getTopInventory())));
        return player.getOpenInventory().getTopInventory();
    }

    /**
     * Slots 9 to 44 are the content rows of the view. A TreeSet makes the equality checks ignore
     * order and duplicate names.
     */
    private static Set<String> heads(Inventory inventory) {
        Set<String> names = new TreeSet<>();
        for (int slot = 9; slot < 45; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() == Material.PLAYER_HEAD) names.add(plain(item));
        }
        return names;
    }

    private static String plain(ItemStack item) {
        // Reads the display name as plain text. Every head in the content rows is expected to
        // carry one.
        return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
    }
}

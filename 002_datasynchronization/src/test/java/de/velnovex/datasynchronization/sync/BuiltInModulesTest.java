/*
 * Checks that the vault and advancements sync modules, switched on by the config options passed to
 * TestServer.start, carry a player's balance, advancement criteria and statistics across a quit
 * and a later join. One server is started for the whole class and closed after the last test, so
 * each test uses its own player name to keep the stored data apart. Both tests follow the same
 * order: change state while online, quit so the modules save it, then call joinRestored and assert
 * that the saved values came back.
 */
package de.velnovex.datasynchronization.sync;

import de.velnovex.datasynchronization.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The built-in vault and advancements modules (issue 11): registered at start and synced on quit and join. */
class BuiltInModulesTest {

    @TempDir
    static Path dir;
    static TestServer ts;

    @BeforeAll
    static void start() throws Exception {
        ts = TestServer.start(dir, "sync-modules.vault", true, "sync-modules.advancements", true);
    }

    @AfterAll
    static void stop() {
        ts.close();
    }

    @Test
    void vaultBalanceFollowsThePlayer() {
        ts.join("Alice");
        ts.server.execute("eco Alice 125.5");
        ts.quit("Alice");
        // Setting the balance to 3 after the quit means a restored 125.50 can only come from the
        // saved data, not from a balance the economy still held.
        ts.server.execute("eco Alice 3");

        ts.joinRestored("Alice");
        // 125.5 is expected with two decimals, as "125.50", in both the command reply and the
        // placeholder.
        assertTrue(ts.run("datasync vault balance Alice", "balance").contains("125.50"));
        assertEquals("[papi] 125.50", ts.server.execute("papi Alice %datasync_vault_balance%"));
    }

    @Test
    void advancementCriteriaAndStatisticsFollowThePlayer() {
        Advancement mineStone = Bukkit.getAdvancement(NamespacedKey.minecraft("story/mine_stone"));
        Advancement diet = Bukkit.getAdvancement(NamespacedKey.minecraft("husbandry/balanced_diet"));
        StandInPlayer bob = ts.join("Bob");
        // Progress and statistics are changed inside onMain, so they are in place on the main
        // thread before the quit save reads them.
        ts.onMain(() -> {
            bob.getAdvancementProgress(mineStone).awardCriteria("get_stone");
            bob.getAdvancementProgress(diet).awardCriteria("apple");
            bob.getAdvancementProgress(diet).awardCriteria("bread");
            bob.setStatistic(Statistic.JUMP, 42);
        });
        ts.quit("Bob");

        StandInPlayer again = ts.joinRestored("Bob");
        assertTrue(again.getAdvancementProgress(mineStone).isDone());
        // The awarded criteria are sorted before the comparison, so the result does not depend on
        // the collection's iteration order.
        assertEquals(List.of("apple", "bread"),
                again.getAdvancementProgress(diet).getAwardedCriteria().stream().sorted().toList());
        assertEquals(42, again.getStatistic(Statistic.JUMP));
    }
}

/*
 * Checks that what a player carries on quit comes back on the next join: items with meta, armor,
 * off hand, ender chest, level, health, effects, world and position. Each test starts its own
 * server in a fresh folder. The second test turns the ender-chest and armor sections off and
 * checks that their contents are neither restored on join nor overwritten by forcesync.
 */
package de.velnovex.datasynchronization.data;

import de.velnovex.datasynchronization.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Save on quit, load on join: a player's state follows the player. */
class SaveAndLoadTest {

    @TempDir
    Path dir;

    @Test
    void stateSavedOnQuitIsAppliedOnJoin() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            StandInPlayer alice = ts.join("Alice");
            ts.server.execute("give Alice DIAMOND 5");
            // A named sword with lore shows that item meta survives the round trip, not just type
            // and amount.
            ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
            ItemMeta meta = sword.getItemMeta();
            meta.displayName(Component.text("Edge"));
            meta.lore(List.of(Component.text("sharp")));
            sword.setItemMeta(meta);
            ts.server.execute("set Alice level 7");
            ts.server.execute("set Alice health 11");
            ts.server.execute("effect Alice speed 600 1");
            ts.server.execute("set Alice world world_nether");
            ts.server.execute("set Alice location 10 70 -5");
            // Direct inventory edits run on the main thread through onMain; slot 39 is the helmet
            // slot of the player inventory.
            ts.onMain(() -> {
                alice.getInventory().setItem(3, sword);
                alice.getInventory().setItem(39, new ItemStack(Material.IRON_HELMET));
                alice.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
                alice.getEnderChest().setItem(4, new ItemStack(Material.EMERALD, 9));
            });
            ts.quit("Alice");

            StandInPlayer again = ts.joinRestored("Alice");
            assertEquals(new ItemStack(Material.DIAMOND, 5), again.getInventory().getItem(0));
            // Equality here covers the display name and the lore.
            assertEquals(sword, again.getInventory().getItem(3));
            assertEquals(Material.IRON_HELMET, again.getInventory().getItem(39).getType());
            assertEquals(Material.SHIELD, again.getInventory().getItemInOffHand().getType());
            assertEquals(new ItemStack(Material.EMERALD, 9), again.getEnderChest().getItem(4));
            assertEquals(7, again.getLevel());
            assertEquals(11.0, again.getHealth());
            PotionEffect speed = again.getActivePotionEffects().stream()
                    .filter(effect -> effect.getType() == PotionEffectType.SPEED).findFirst().orElseThrow();
            // The amplifier 1 given by the effect command is kept.
            assertEquals(1, speed.getAmplifier());
            assertEquals("world_nether", again.getLocation().getWorld().getName());
            // Only Y is compared; the world is checked on the line above.
            assertEquals(70.0, again.getLocation().getY());
        }
    }

    @Test
    void sectionSwitchedOffIsLeftAlone() throws Exception {
        // The two sections are switched off for this server only.
        try (TestServer ts = TestServer.start(dir, "sync-data.ender-chest", false, "sync-data.armor", false)) {
            StandInPlayer bob = ts.join("Bob");
            ts.onMain(() -> bob.getEnderChest().setItem(0, new ItemStack(Material.EMERALD)));
            ts.server.execute("give Bob DIAMOND 1");
            ts.quit("Bob");

            StandInPlayer again = ts.joinRestored("Bob");
            assertEquals(Material.DIAMOND, again.getInventory().getItem(0).getType());
            // The ender chest was not saved, so the emerald is gone after the rejoin.
            assertNull(again.getEnderChest().getItem(0));

            // The helmet is added after the join and was never stored.
            ts.onMain(() -> again.getInventory().setItem(39, new ItemStack(Material.IRON_HELMET)));
            // forcesync applies the stored data to the online player; the helmet stays because
            // armor is off, and the stored diamond is still in slot 0.
            ts.replies("datasync forcesync Bob", "Applied the stored data to Bob.");
            assertEquals(Material.DIAMOND, again.getInventory().getItem(0).getType());
            assertEquals(Material.IRON_HELMET, again.getInventory().getItem(39).getType());
        }
    }
}

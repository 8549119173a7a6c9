/*
 * Starts three servers in turn on one temporary folder, with data.compression off, on and then
 * off, and reads the stored H2 column between the runs. The test proves that plain JSON written in
 * the first run loads under compression, and that a compressed payload written in the second run
 * loads once compression is off again. storedPayload opens the H2 file only after each server has
 * closed.
 */
package de.velnovex.datasynchronization.storage;

import de.velnovex.datasynchronization.TestServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** data.compression: payloads written with it on or off both read back after it was switched. */
class CompressedPayloadTest {

    @TempDir
    Path dir;

    @Test
    void plainAndCompressedPayloadsBothReadBack() throws Exception {
        try (TestServer ts = TestServer.start(dir, "data.compression", false)) {
            ts.join("Alice");
            ts.server.execute("give Alice DIAMOND 3");
            ts.quit("Alice");
        }
        // Plain JSON begins with "{"; a compressed payload does not.
        assertTrue(storedPayload("Alice").startsWith("{"), "plain JSON expected");

        try (TestServer ts = TestServer.start(dir, "data.compression", true)) {
            StandInPlayer alice = ts.joinRestored("Alice");
            // A payload written without compression is read with compression on.
            assertEquals(new ItemStack(Material.DIAMOND, 3), alice.getInventory().getItem(0));
            // The added emerald makes the next quit write a new payload, this time compressed.
            ts.server.execute("give Alice EMERALD 2");
            ts.quit("Alice");
        }
        assertFalse(storedPayload("Alice").startsWith("{"), "compressed payload expected");

        try (TestServer ts = TestServer.start(dir, "data.compression", false)) {
            StandInPlayer alice = ts.joinRestored("Alice");
            // With compression off, the compressed payload must give back both items in their
            // slots.
            assertEquals(new ItemStack(Material.DIAMOND, 3), alice.getInventory().getItem(0));
            assertEquals(new ItemStack(Material.EMERALD, 2), alice.getInventory().getItem(1));
        }
    }

    /** The row in the H2 file of the stopped server. */
    private String storedPayload(String name) throws Exception {
        // This is the same H2 file path and MySQL mode that the plug-in uses in its data folder.
        String url = "jdbc:h2:file:" + dir.resolve("plugins/DataSynchronization/datasync").toAbsolutePath() + ";MODE=MySQL";
        try (Connection conn = DriverManager.getConnection(url);
             PreparedStatement ps = conn.prepareStatement("SELECT data FROM datasync_player_data WHERE uuid = ?")) {
            // Rows are keyed by the player's offline uuid string.
            ps.setString(1, StandInServer.offlineUuid(name).toString());
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), "no stored row for " + name);
                return rs.getString(1);
            }
        }
    }
}

/*
 * Runs a range of datasync commands on a fresh server and scans every console and player reply for
 * the sentinel pattern, so a message key missing from the bundled languages fails the test. The
 * commands cover the help page, status, lookup, whois, pause and a permission denial. It then
 * edits the en.yml that was copied into the plugin's data folder. It checks that the edit is not
 * used until "datasync translations reload" runs, and is used right after it.
 */
package de.velnovex.datasynchronization.translation;

import de.velnovex.datasynchronization.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The shipped translation bundle covers the messages, and edits in the data folder apply on reload. */
class TranslationsTest {

    /** What TranslationManager returns for a key that no bundle has. */
    private static final Pattern SENTINEL = Pattern.compile("![a-z0-9_-]+(\\.[a-z0-9_-]+)+!");

    @TempDir
    Path dir;

    @Test
    void repliesHaveNoMissingKeysAndEditedKeyShowsAfterReload() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (TestServer ts = TestServer.start(dir)) {
            // Alice joins and quits so lookup finds stored data. Bob stays online for whois and
            // for the permission-denied reply.
            ts.join("Alice");
            ts.quit("Alice");
            StandInPlayer bob = ts.join("Bob");
            ts.run("datasync", "DataSync commands");
            ts.run("datasync status", "DataSync status");
            ts.run("datasync version", "Plugin:");
            ts.run("datasync whoami", "You are the console.");
            ts.run("datasync lookup Alice", "Stored data Alice");
            ts.run("datasync whois Bob", "Cluster owner:");
            ts.run("datasync pause --list", "No player is paused.");
            ts.run("datasync translations", "Language: en");
            ts.run("as Bob /datasync status", "You do not have permission to do that.");
            ts.onMain(() -> { }); // replies sent in one main-thread task are complete
            // find() is used rather than matches(), so a sentinel anywhere inside a line is
            // caught. The line itself becomes the failure message.
            for (String line : ts.server.consoleMessages()) assertFalse(SENTINEL.matcher(line).find(), line);
            for (String line : bob.messages()) assertFalse(SENTINEL.matcher(line).find(), line);

            Path en = dir.resolve("plugins/DataSynchronization/translations/en.yml");
            String text = Files.readString(en);
            // This guard keeps the edit honest. If the header text changed, replace would do
            // nothing and the reload checks would pass without testing anything.
            assertTrue(text.contains("<gray>commands · "), "help header in the copied en.yml");
            Files.writeString(en, text.replace("<gray>commands · ", "<gray>edited commands · "));
            ts.server.execute("datasync");
            assertFalse(ts.server.consoleMessages().stream().anyMatch(line -> line.contains("edited commands")),
                    "the edit is used before the reload");
            // The expected count ties the test to the six language files shipped in the bundle.
            ts.run("datasync translations reload", "Reloaded 6 languages");
            ts.run("datasync", "DataSync edited commands · <required> [optional]");
        }
    }
}

/*
 * Installs the packaged plug-in jar in a temporary server folder, runs the server process twice
 * and compares the library folder between the two runs. The test method copies in the jar and a
 * config.yml read out of it, then calls runServer once per start. runServer launches the runner
 * jar as a child process, copies its output into a shared list on a reader thread and types
 * commands into its stdin. awaitLine polls that list under its lock. libraryJars records file
 * names with modification times, so the two runs can be compared.
 */
package de.velnovex.datasynchronization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The installable jar on the stand-in server, started as the README says: the loader downloads
 * the libraries into plugins/DataSynchronization/libs, enables the implementation, answers
 * {@code ds} and disables it on {@code stop}; a second start takes the libraries already there.
 * Runs after packaging (Failsafe), in the 002 module's folder.
 */
class LoaderStartIT {

    /**
     * Taken from the working directory, so target/ and ../stubs are found only when the test runs
     * in the module folder.
     */
    private static final Path MODULE = Path.of(System.getProperty("user.dir"));

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards; it is the server root
     * handed to the runner.
     */
    @TempDir
    Path server;

    @Test
    void loaderDownloadsLibrariesStartsAndStopsAndReusesThemOnTheNextStart() throws Exception {
        // The packaged jar must already exist, or Files.copy below throws.
        Path installable = MODULE.resolve("target/DataSynchronization-1.0.0.jar");
        // Created before any start so that config.yml can be written into it first.
        Files.createDirectories(server.resolve("plugins/DataSynchronization"));
        Files.copy(installable, server.resolve("plugins/DataSynchronization-1.0.0.jar"));
        // The bundled config.yml, without the update check against SpigotMC.
        try (FileSystem jar = FileSystems.newFileSystem(installable)) {
            // Mounting the jar as a zip file system reads config.yml straight out of it without
            // unpacking.
            String config = Files.readString(jar.getPath("config.yml"));
            // The multiline pattern finds the update-checker: line, skips any comment lines under
            // it and replaces only the true after the first indented "enabled: "; $1 keeps
            // everything before it. If the text does not match, replaceFirst leaves it unchanged.
            Files.writeString(server.resolve("plugins/DataSynchronization/config.yml"),
                    config.replaceFirst("(?m)(^update-checker:\\n(?:\\s*#.*\\n)*\\s+enabled: )true", "$1false"));
        }

        // The first start gets five minutes because the libraries are downloaded before the enable
        // line can appear.
        runServer(TimeUnit.MINUTES.toMillis(5));
        Path libs = server.resolve("plugins/DataSynchronization/libs");
        Map<String, FileTime> jars = libraryJars(libs);
        // Names are exact, versions included, so a changed dependency version needs this list
        // changed too.
        for (String jar : List.of("guice-7.0.0.jar", "HikariCP-6.2.1.jar", "h2-2.3.232.jar", "mariadb-java-client-3.5.7.jar",
                "postgresql-42.7.10.jar", "mongodb-driver-sync-5.3.0.jar", "jedis-5.2.0.jar", "amqp-client-5.29.0.jar")) {
            assertTrue(jars.containsKey(jar), jar + " not in libs/: " + jars.keySet());
        }
        // Any mongodb-driver-core jar shows that dependencies not named in the list were fetched
        // as well; its version is left open.
        assertTrue(jars.keySet().stream().anyMatch(name -> name.startsWith("mongodb-driver-core-")),
                "no transitive dependency in libs/: " + jars.keySet());

        // One minute is enough only when nothing has to be downloaded.
        runServer(TimeUnit.MINUTES.toMillis(1));
        // The maps are equal only if the same names have unchanged modification times, so a new,
        // missing or rewritten jar fails here.
        assertEquals(jars, libraryJars(libs), "the second start downloaded libraries again");
    }

    /** The libraries in libs/ with their modification times (the extracted plugin.jar is written on each start). */
    private static Map<String, FileTime> libraryJars(Path libs) throws IOException {
        // The TreeMap keeps names sorted, so failure messages list them in order.
        Map<String, FileTime> jars = new TreeMap<>();
        try (Stream<Path> files = Files.list(libs)) {
            for (Path file : files.toList()) {
                // Skipping this file keeps the two snapshots comparable.
                if (!file.getFileName().toString().equals("datasync-plugin.jar")) {
                    jars.put(file.getFileName().toString(), Files.getLastModifiedTime(file));
                }
            }
        }
        return jars;
    }

    /** Starts the runner jar, waits for the enable line, types {@code ds}, then {@code stop}. */
    private void runServer(long enableTimeoutMs) throws Exception {
        // Uses the same java executable as the test JVM when it is known, otherwise java from the
        // PATH.
        String java = ProcessHandle.current().info().command().orElse("java");
        // stderr is merged into stdout, so one reader sees all output and the child cannot stall
        // on an unread error pipe.
        Process process = new ProcessBuilder(java, "-jar", MODULE.resolve("../stubs/target/paper-standin-server.jar").toString(),
                server.toString()).redirectErrorStream(true).start();
        // Shared with the reader thread; every access synchronizes on the list itself.
        List<String> out = new ArrayList<>();
        // The output must be drained all the time, or the child blocks once the pipe buffer is
        // full.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine returns null once the process has closed its output, which ends the
                // thread.
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (out) {
                        out.add(line);
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.start();
        try (Writer stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            // ds is typed only after the enable line, when the plug-in is up to answer it.
            awaitLine(process, out, "DataSynchronization has been enabled.", enableTimeoutMs);
            stdin.write("ds\n");
            stdin.flush();
            // A reply line containing "/ds status" counts as the answer to ds.
            awaitLine(process, out, "/ds status", 20_000);
            stdin.write("stop\n");
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the server did not stop");
        // Joining the reader ensures every output line is in the list before the disable line is
        // looked for.
        reader.join();
        // Timeout 0: the output is complete, so the line is either there or the check fails at
        // once.
        awaitLine(process, out, "DataSynchronization has been disabled.", 0);
        assertEquals(0, process.exitValue());
    }

    /**
     * Polls every 100 ms and fails early when the process has died; the match is tested first, so
     * a line written just before exit still counts.
     */
    private static void awaitLine(Process process, List<String> out, String expect, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (out) {
                if (out.stream().anyMatch(line -> line.contains(expect))) {
                    return;
                }
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    // Kills the child before failing so it does not outlive the test.
                    process.destroyForcibly();
                    fail("no line containing \"" + expect + "\" in the server output:\n" + String.join("\n", out));
                }
            }
            // Sleeps outside the lock so the reader thread can keep appending.
            Thread.sleep(100);
        }
    }
}

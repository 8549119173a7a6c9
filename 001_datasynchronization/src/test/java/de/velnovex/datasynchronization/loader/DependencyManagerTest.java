/*
 * Runs the loader's DependencyManager against an empty library folder and checks exactly which JAR
 * files it returns. The first test then runs a second manager on the same folder and compares file
 * modification times, which shows that JARs already present are reused rather than fetched again.
 */
package de.velnovex.datasynchronization.loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The loader's library download: an artifact and its transitive dependency from Maven Central. */
class DependencyManagerTest {

    /**
     * JUnit gives each test method its own new empty directory, so neither test sees the other's
     * downloads.
     */
    @TempDir
    Path libs;

    @Test
    void resolvesTransitiveDependencyAndReusesDownloadedJars() throws Exception {
        // slf4j-simple takes slf4j-api's version from its parent POM's dependencyManagement.
        List<Dependency> wanted = List.of(new Dependency("org.slf4j", "slf4j-simple", "2.0.16"));
        Set<Path> jars = new DependencyManager(libs, Logger.getLogger("test")).resolveAndDownload(wanted);

        Set<Path> expected = Set.of(libs.resolve("slf4j-simple-2.0.16.jar"), libs.resolve("slf4j-api-2.0.16.jar"));
        assertEquals(expected, jars);
        Map<Path, FileTime> times = new HashMap<>();
        for (Path jar : jars) {
            // A JAR is a ZIP archive, so it must start with the two bytes "PK"; an error page
            // saved under the JAR name fails this check.
            assertEquals("PK", new String(Files.readAllBytes(jar), 0, 2), jar + " is not a jar");
            times.put(jar, Files.getLastModifiedTime(jar));
        }

        // The pause means a rewritten file would get a later modification time than the one
        // recorded above.
        Thread.sleep(50);
        assertEquals(expected, new DependencyManager(libs, Logger.getLogger("test")).resolveAndDownload(wanted));
        for (Path jar : jars) {
            assertEquals(times.get(jar), Files.getLastModifiedTime(jar), jar + " was downloaded again");
        }
    }

    @Test
    void leavesOutDependencyWhoseScopeIsManagedInParent() {
        // netty-buffer lists mockito-core without a scope; netty-parent's dependencyManagement makes it test scope.
        List<Dependency> wanted = List.of(new Dependency("io.netty", "netty-buffer", "4.2.10.Final"));
        Set<Path> jars = new DependencyManager(libs, Logger.getLogger("test")).resolveAndDownload(wanted);

        // Set equality shows that only these two JARs are fetched, so mockito-core is left out.
        assertEquals(Set.of(libs.resolve("netty-buffer-4.2.10.Final.jar"), libs.resolve("netty-common-4.2.10.Final.jar")), jars);
    }
}

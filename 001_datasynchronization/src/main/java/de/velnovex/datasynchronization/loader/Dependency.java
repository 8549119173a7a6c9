package de.velnovex.datasynchronization.loader;

import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.Set;

/**
 * A Maven artifact to download, with the {@code group:artifact} keys of transitive dependencies
 * to leave out and an optional SHA-256 checksum.
 *
 * @param exclusions {@code group:artifact} keys skipped during transitive resolution; never null
 * @param sha256     hex SHA-256 of the JAR; {@code null} or empty skips verification
 */
public record Dependency(String groupId, String artifactId, String version, Set<String> exclusions,
                         @Nullable String sha256) {

    public Dependency {
        exclusions = exclusions == null ? Set.of() : Set.copyOf(exclusions);
    }

    public Dependency(String groupId, String artifactId, String version) {
        this(groupId, artifactId, version, Set.of(), null);
    }

    public Dependency(String groupId, String artifactId, String version, Set<String> exclusions) {
        this(groupId, artifactId, version, exclusions, null);
    }

    /** @return {@code group:artifact}, the form used in exclusion sets */
    public String getKey() {
        return groupId + ":" + artifactId;
    }

    /** @return {@code artifact-version.jar} */
    public String getFileName() {
        return artifactId + "-" + version + ".jar";
    }

    /**
     * @return the JAR path relative to a repository root, without a leading slash, e.g.
     *         {@code com/google/inject/guice/7.0.0/guice-7.0.0.jar}
     */
    public String getMavenPath() {
        return basePath() + ".jar";
    }

    /** @return the POM path relative to a repository root, like {@link #getMavenPath()} */
    public String getPomPath() {
        return basePath() + ".pom";
    }

    private String basePath() {
        return groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/" + artifactId + "-" + version;
    }

    /** @return {@code group:artifact:version} */
    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }
}

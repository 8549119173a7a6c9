/*
 * Fetches Maven artifacts over HTTPS and expands them into the full set of runtime JARs.
 * resolveAndDownload walks each requested artifact depth first through resolve. resolve downloads
 * the JAR, reads its POM through loadPomInfo and parsePom, picks versions for the POM's compile
 * and runtime dependencies with resolveVersion, and recurses into them. Parsed POMs, parent chains
 * included, are cached in pomCache, and the resolved set records every key already handled; both
 * persist across all calls on one instance. JAR files stay in libDir between runs and are reused
 * when their optional SHA-256 check passes.
 */
package de.velnovex.datasynchronization.loader;

import de.velnovex.datasynchronization.loader.exception.ChecksumVerificationException;
import de.velnovex.datasynchronization.loader.exception.DependencyResolutionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Downloads Maven dependencies from Maven Central and resolves transitive deps,
 * verifying SHA-256 checksums where one is registered.
 */
public final class DependencyManager {

    /**
     * Each JAR and POM tries these in order, and the first repository that succeeds is used.
     */
    private static final String[] REPOSITORIES = {
            "https://repo1.maven.org/maven2/"
    };
    /**
     * Both timeouts are in milliseconds. The connect timeout is set once on the client, and the
     * read timeout bounds each whole request.
     */
    private static final int CONNECT_TIMEOUT = 8000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * loadPomInfo gives an artifact's own POM depth 0 and each parent one more, so a chain of at
     * most 11 POMs (depths 0 to 10) is read.
     */
    private static final int MAX_POM_DEPTH = 10;

    // Artifacts pulled in transitively by others but unwanted at runtime
    private static final Set<String> GLOBAL_EXCLUSIONS = Set.of(
            "com.google.guava:guava",
            "com.google.code.gson:gson",
            "com.google.errorprone:error_prone_annotations",
            "com.google.j2objc:j2objc-annotations",
            "org.yaml:snakeyaml",
            "com.google.guava:failureaccess",
            "com.google.guava:listenablefuture"
    );

    private final Path libDir;
    private final Logger logger;
    /**
     * Holds the keys of every artifact already visited, for the whole lifetime of this instance.
     * An artifact reached again, by another path or through a cycle, is skipped.
     */
    private final Set<String> resolved = new HashSet<>();
    private final DocumentBuilderFactory xmlFactory;
    private final HttpClient http;
    /**
     * Keyed by getKey(), a colon and the version. Only successfully parsed POMs are stored, so a
     * failed fetch is tried again the next time that POM is requested.
     */
    private final Map<String, PomInfo> pomCache = new HashMap<>();

    public DependencyManager(Path libDir, Logger logger) {
        this.libDir = libDir;
        this.logger = logger;
        this.xmlFactory = DocumentBuilderFactory.newInstance();
        // Harden the parser against XXE: no doctypes, no external entities
        try {
            xmlFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // If the parser rejects one of these features, it is still used, just without the
            // remaining settings.
            logger.warning("Could not configure XML parser security features: " + e.getMessage());
        }
        // The read timeout is not set on the client; each request sets it separately.
        this.http = HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofMillis(CONNECT_TIMEOUT))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Resolve and download all dependencies including transitives.
     */
    public Set<Path> resolveAndDownload(List<Dependency> dependencies) {
        try {
            Files.createDirectories(libDir);
        } catch (IOException e) {
            logger.severe("Failed to create lib directory: " + e.getMessage());
            // If the directory cannot be created, nothing is downloaded and the caller gets an
            // empty set.
            return Set.of();
        }

        // Insertion order keeps JARs in resolution order, with each direct dependency ahead of its
        // own transitives. That order is what the loader turns into classloader URLs.
        Set<Path> jars = new LinkedHashSet<>();
        for (Dependency dep : dependencies) {
            // Each top-level dependency starts with only its own exclusions; exclusions collected
            // while descending stay inside that branch.
            resolve(dep, jars, new HashSet<>(dep.exclusions()));
        }
        return jars;
    }

    /**
     * Recursively resolve a dependency and its transitive dependencies.
     * Already resolved artifacts are skipped, which also breaks cycles.
     */
    private void resolve(Dependency dep, Set<Path> jars, Set<String> exclusions) {
        // Exclusions are checked before the key is marked resolved. So an artifact excluded on one
        // path can still be fetched when another path reaches it without excluding it.
        String key = dep.getKey();
        if (resolved.contains(key) || exclusions.contains(key) ||
                GLOBAL_EXCLUSIONS.contains(key)) {
            return;
        }
        // The key is marked before the POM is read, so a cycle leading back to this artifact stops
        // at the check above.
        resolved.add(key);

        // Download the JAR itself
        Path jarPath = downloadJarIfMissing(dep);
        // A failed download still lets the POM be read, so the artifact's dependencies may be
        // resolved even when its own JAR is missing.
        if (jarPath != null) {
            jars.add(jarPath);
        }

        // Download and parse the POM for transitive dependencies + properties
        PomInfo pom = loadPomInfo(dep, 0);
        if (pom == null) {
            return;
        }

        // Resolve transitive dependencies
        for (TransitiveDep transitive : pom.dependencies) {
            String resolvedVersion = resolveVersion(transitive, pom);
            if (resolvedVersion == null) {
                continue; // no version available, skip
            }

            // A fresh copy per child means one sibling's exclusions apply only to that sibling's
            // subtree.
            Set<String> mergedExclusions = new HashSet<>(exclusions);
            mergedExclusions.addAll(transitive.exclusions);

            Dependency transitiveDep = new Dependency(
                    transitive.groupId, transitive.artifactId, resolvedVersion, mergedExclusions);
            resolve(transitiveDep, jars, mergedExclusions);
        }
    }

    /**
     * Resolve the version for a transitive dependency.
     * Priority: inline version → own dependencyManagement → parent dependencyManagement.
     */
    private String resolveVersion(TransitiveDep dep, PomInfo pom) {
        // 1. Inline version from POM dependency element
        String version = resolveProperties(dep.version, pom.properties);
        // For example, inline "${netty.version}" with netty.version=4.1.0 in the properties
        // returns "4.1.0". If the property is unknown, the placeholder remains and the lookup
        // falls through.
        if (version != null && !version.isEmpty() && !version.contains("${")) {
            return version;
        }

        // 2. dependencyManagement in the POM that declares this dep
        String key = dep.groupId + ":" + dep.artifactId;
        String managed = pom.managedVersions.get(key);
        // These managed versions already include the parent's, because parsePom copies them in
        // before adding its own.
        if (managed != null) {
            return resolveProperties(managed, pom.properties);
        }

        // 3. Fall back to the parent's dependencyManagement
        if (pom.parentPom != null) {
            managed = pom.parentPom.managedVersions.get(key);
            if (managed != null) {
                // Here the child's properties override the parent's when a key appears in both.
                return resolveProperties(managed, mergeMaps(pom.properties, pom.parentPom.properties));
            }
        }

        // Returns null when the POM gave no inline version, and resolve then skips that
        // dependency.
        return version; // may contain ${} — best effort
    }

    /**
     * Download the JAR for a dependency if not already cached,
     * verifying its SHA-256 checksum after download.
     */
    private Path downloadJarIfMissing(Dependency dep) {
        // A cached file is reused only if the checksum passes, and the check always passes when no
        // checksum is registered.
        Path jarFile = libDir.resolve(dep.getFileName());
        if (Files.exists(jarFile)) {
            if (verifyChecksum(jarFile, dep)) {
                return jarFile;
            }
            logger.warning("Cached jar " + jarFile.getFileName() + " failed checksum, re-downloading.");
            try {
                Files.deleteIfExists(jarFile);
            } catch (IOException ignored) {
            }
        }

        Exception lastError = null;
        for (String repo : REPOSITORIES) {
            String url = repo + dep.getMavenPath();
            try {
                // downloadFile writes to a temporary file first, so the check below only ever
                // reads a complete response body.
                downloadFile(url, jarFile);
                if (!verifyChecksum(jarFile, dep)) {
                    Files.deleteIfExists(jarFile);
                    // This exception is caught just below and recorded, so the next repository is
                    // tried.
                    throw new ChecksumVerificationException("SHA-256 mismatch for " + dep + " from " + repo);
                }
                return jarFile;
            } catch (Exception e) {
                lastError = e;
            }
        }

        // Reached only after every repository failed. The caller still goes on to read the POM.
        logger.warning("Could not download " + dep + ": " + lastError.getMessage());
        return null;
    }

    /**
     * Verify SHA-256 checksum of a downloaded file.
     */
    private boolean verifyChecksum(Path file, Dependency dep) {
        String expected = dep.sha256();
        if (expected == null || expected.isEmpty()) {
            // With no expected hash, both cached and freshly downloaded files are accepted as they
            // are.
            return true; // no checksum registered, skip verification
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            // HexFormat produces lowercase hex, and the comparison ignores case, so an expected
            // hash in either case matches.
            String actual = HexFormat.of().formatHex(md.digest());
            if (actual.equalsIgnoreCase(expected)) {
                return true;
            }
            logger.severe("Checksum mismatch for " + dep + " — expected " + expected + ", got " + actual);
            return false;
        } catch (NoSuchAlgorithmException | IOException e) {
            logger.warning("Failed to verify checksum for " + dep + ": " + e.getMessage());
            // A read or algorithm error counts as a mismatch, which makes downloadJarIfMissing
            // delete the file and fetch it again.
            return false;
        }
    }

    /**
     * Download and parse a POM file for dependency information.
     * Walks up parent POMs to accumulate properties and managed versions.
     */
    private PomInfo loadPomInfo(Dependency dep, int depth) {
        if (depth > MAX_POM_DEPTH) {
            logger.warning("POM parent chain too deep (>" + MAX_POM_DEPTH + ") for " + dep + ", skipping further resolution.");
            return null;
        }

        String cacheKey = dep.getKey() + ":" + dep.version();
        PomInfo cached = pomCache.get(cacheKey);
        // Parents shared by several artifacts are parsed only once per instance.
        if (cached != null) return cached;

        for (String repo : REPOSITORIES) {
            String url = repo + dep.getPomPath();
            try {
                Document doc = downloadXml(url);
                // A null document means a non-2xx response, so the next repository is tried.
                if (doc == null) continue;

                PomInfo info = parsePom(doc, depth);
                pomCache.put(cacheKey, info);
                return info;
            } catch (Exception e) {
                // A download or parse error is logged and the next repository is tried. If every
                // repository fails, null is returned and resolve stops descending from this
                // artifact.
                logger.warning("Failed to parse POM for " + dep + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Parse a POM document into a PomInfo with properties, managed versions, and deps.
     * Recursively loads the parent POM for full property/management inheritance.
     */
    private PomInfo parsePom(Document doc, int depth) {
        Element root = doc.getDocumentElement();

        // Collect <properties>
        Map<String, String> properties = new HashMap<>();
        Element propsEl = getChild(root, "properties");
        if (propsEl != null) {
            NodeList children = propsEl.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (n instanceof Element el) {
                    // The tag name becomes the key, so <guava.version>33.0</guava.version> maps
                    // guava.version to "33.0". Values are stored as written, without resolving
                    // placeholders inside them.
                    properties.put(el.getTagName(), el.getTextContent().trim());
                }
            }
        }

        // <project.version> / <project.groupId> shorthand
        String projectVersion = getChildText(root, "version");
        if (projectVersion != null) {
            // putIfAbsent lets an explicit project.version under <properties> take precedence over
            // the element.
            properties.putIfAbsent("project.version", projectVersion);
        }
        String projectGroupId = getChildText(root, "groupId");
        if (projectGroupId != null) {
            properties.putIfAbsent("project.groupId", projectGroupId);
        }

        // Walk up parent POM
        PomInfo parentPom = null;
        Element parentEl = getChild(root, "parent");
        if (parentEl != null) {
            String pGroup = getChildText(parentEl, "groupId");
            String pArtifact = getChildText(parentEl, "artifactId");
            String pVersion = getChildText(parentEl, "version");

            // A parent element missing any of the three coordinates is ignored entirely.
            if (pGroup != null && pArtifact != null && pVersion != null) {
                // Propagate project properties from parent
                if (projectVersion == null) {
                    properties.putIfAbsent("project.version", pVersion);
                }
                if (projectGroupId == null) {
                    properties.putIfAbsent("project.groupId", pGroup);
                }

                // The recursion passes depth + 1, so the depth limit in loadPomInfo bounds the
                // chain.
                parentPom = loadPomInfo(new Dependency(pGroup, pArtifact, pVersion), depth + 1);
                if (parentPom != null) {
                    // Inherit parent properties (child overrides)
                    for (Map.Entry<String, String> entry : parentPom.properties.entrySet()) {
                        // The parent's map already contains its own ancestors' entries, so this
                        // single putIfAbsent pass covers the whole chain while keeping the child's
                        // values.
                        properties.putIfAbsent(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        // Collect <dependencyManagement> versions and scopes
        Map<String, String> managedVersions = new HashMap<>();
        Map<String, String> managedScopes = new HashMap<>();
        if (parentPom != null) {
            // The parent's entries go in first, so the child's own dependencyManagement overwrites
            // any entry with the same key.
            managedVersions.putAll(parentPom.managedVersions);
            managedScopes.putAll(parentPom.managedScopes);
        }
        Element dmEl = getChild(root, "dependencyManagement");
        if (dmEl != null) {
            Element dmDepsEl = getChild(dmEl, "dependencies");
            if (dmDepsEl != null) {
                for (Element depEl : getChildren(dmDepsEl, "dependency")) {
                    String g = resolveProperties(getChildText(depEl, "groupId"), properties);
                    String a = resolveProperties(getChildText(depEl, "artifactId"), properties);
                    String v = resolveProperties(getChildText(depEl, "version"), properties);
                    if (g != null && a != null && v != null) {
                        managedVersions.put(g + ":" + a, v);
                    }
                    String s = getChildText(depEl, "scope");
                    // The scope is recorded even when the version is missing, so a managed scope
                    // can still apply.
                    if (g != null && a != null && s != null) {
                        managedScopes.put(g + ":" + a, s);
                    }
                }
            }
        }

        // Collect direct <dependencies>
        List<TransitiveDep> dependencies = new ArrayList<>();
        Element depsEl = getChild(root, "dependencies");
        if (depsEl != null) {
            for (Element depEl : getChildren(depsEl, "dependency")) {
                String g = resolveProperties(getChildText(depEl, "groupId"), properties);
                String a = resolveProperties(getChildText(depEl, "artifactId"), properties);
                String scope = getChildText(depEl, "scope");
                // A scope written on the dependency wins. Without one, the managed scope is used,
                // and without that, "compile".
                if (scope == null) scope = managedScopes.getOrDefault(g + ":" + a, "compile"); // managed, else Maven default
                // Only non-optional compile + runtime scope
                boolean optional = "true".equals(getChildText(depEl, "optional"));
                // For example, "test", "provided" or "system" scopes are dropped, as is any
                // optional dependency. A dependency with no scope anywhere is kept as compile.
                if (optional || (!"compile".equals(scope) && !"runtime".equals(scope))) {
                    continue;
                }

                // The version may be null here; resolveVersion later fills it from managed
                // versions.
                String v = resolveProperties(getChildText(depEl, "version"), properties);
                if (g == null || a == null) continue;

                // Collect exclusions
                Set<String> exclusions = new HashSet<>();
                Element exclsEl = getChild(depEl, "exclusions");
                if (exclsEl != null) {
                    for (Element exclEl : getChildren(exclsEl, "exclusion")) {
                        String eg = getChildText(exclEl, "groupId");
                        String ea = getChildText(exclEl, "artifactId");
                        if (eg != null && ea != null) {
                            // Exclusion coordinates are used exactly as written, without property
                            // resolution.
                            exclusions.add(eg + ":" + ea);
                        }
                    }
                }

                dependencies.add(new TransitiveDep(g, a, v, exclusions));
            }
        }

        return new PomInfo(properties, managedVersions, managedScopes, dependencies, parentPom);
    }

    // --- HTTP utilities ---

    private void downloadFile(String urlStr, Path target) throws IOException {
        // Writing to a ".tmp" sibling and moving it afterwards means the target path only ever
        // receives a finished body.
        Path tempFile = target.resolveSibling(target.getFileName() + ".tmp");
        HttpRequest request = HttpRequest.newBuilder(URI.create(urlStr))
                .timeout(java.time.Duration.ofMillis(READ_TIMEOUT))
                .header("User-Agent", "DataSynchronization-Loader")
                .GET()
                .build();

        try {
            HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(tempFile));
            // Integer division accepts any 2xx status: 200/100 and 204/100 both give 2, while
            // 404/100 gives 4.
            if (response.statusCode() / 100 != 2) {
                throw new DependencyResolutionException("HTTP " + response.statusCode() + " for " + urlStr);
            }

            // Move into place only after a successful download
            Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new DependencyResolutionException("Interrupted while downloading " + urlStr, e);
        } catch (IOException e) {
            // A partial temporary file is removed on I/O failure before the error is rethrown.
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }

    /**
     * Download and parse an XML document. Returns null on a non-2xx response.
     */
    private Document downloadXml(String urlStr) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(urlStr))
                .timeout(java.time.Duration.ofMillis(READ_TIMEOUT))
                .header("User-Agent", "DataSynchronization-Loader")
                .GET()
                .build();

        try {
            HttpResponse<InputStream> response = 
                http.send(request, HttpResponse.BodyHandlers.ofInputStream());

            if (response.statusCode() / 100 != 2) {
                // Closing the unread body releases the connection.
                response.body().close();
                return null; // Dependency not available on this repo
            }

            try (InputStream in = response.body()) {
                // A new builder is created per call from the factory configured in the
                // constructor.
                DocumentBuilder builder = xmlFactory.newDocumentBuilder();
                return builder.parse(in);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DependencyResolutionException("Interrupted while fetching " + urlStr, e);
        }
    }

    // --- DOM helpers ---

    private static Element getChild(Element parent, String tagName) {
        // Only direct children are searched, not descendants, so a groupId inside <parent> is not
        // mistaken for the project's own.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element el && el.getTagName().equals(tagName)) {
                return el;
            }
        }
        return null;
    }

    private static String getChildText(Element parent, String tagName) {
        Element child = getChild(parent, tagName);
        // Returns null when the element is absent, which callers treat differently from an empty
        // element.
        return child != null ? child.getTextContent().trim() : null;
    }

    private static List<Element> getChildren(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element el && el.getTagName().equals(tagName)) {
                result.add(el);
            }
        }
        return result;
    }

    // --- Property resolution ---

    /**
     * Resolve ${property} references in a value.
     * Supports nested property resolution with depth limit.
     */
    private static String resolveProperties(String value, Map<String, String> properties) {
        // Returns null and placeholder-free values unchanged, without copying them.
        if (value == null || !value.contains("${")) return value;

        String result = value;
        int maxIterations = 10; // prevent infinite loops for circular refs
        // For example, with a=${b} and b=1.0, "${a}" may become "${b}" on one pass and "1.0" on
        // the next, depending on map iteration order. At most 10 passes run, so circular
        // references end with placeholders left in.
        while (result.contains("${") && maxIterations-- > 0) {
            boolean changed = false;
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String placeholder = "${" + entry.getKey() + "}";
                if (result.contains(placeholder)) {
                    result = result.replace(placeholder, entry.getValue());
                    changed = true;
                }
            }
            // The loop stops early when no key matched, for example when only unknown placeholders
            // remain.
            if (!changed) break;
        }
        return result;
    }

    private static Map<String, String> mergeMaps(Map<String, String> primary, Map<String, String> secondary) {
        Map<String, String> merged = new HashMap<>(secondary);
        merged.putAll(primary); // primary overrides secondary
        return merged;
    }

    // --- Data classes ---

    private static final class PomInfo {
        /**
         * The properties and managed maps already include every ancestor's entries, with the
         * child's values taking precedence. parentPom is kept so resolveVersion can consult the
         * parent directly.
         */
        final Map<String, String> properties;
        final Map<String, String> managedVersions;
        final Map<String, String> managedScopes;
        final List<TransitiveDep> dependencies;
        final PomInfo parentPom;

        PomInfo(Map<String, String> properties, Map<String, String> managedVersions,
                Map<String, String> managedScopes, List<TransitiveDep> dependencies, PomInfo parentPom) {
            this.properties = properties;
            this.managedVersions = managedVersions;
            this.managedScopes = managedScopes;
            this.dependencies = dependencies;
            this.parentPom = parentPom;
        }
    }

    private static final class TransitiveDep {
        final String groupId;
        final String artifactId;
        final String version; // may be null or contain property refs
        final Set<String> exclusions;

        TransitiveDep(String groupId, String artifactId, String version, Set<String> exclusions) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.exclusions = exclusions;
        }
    }
}

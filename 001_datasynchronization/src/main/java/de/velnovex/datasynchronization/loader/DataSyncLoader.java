/*
 * Starts the real plugin through a separate classloader that is built at enable time. onEnable
 * downloads the listed libraries into the data folder's libs directory and copies the bundled
 * plugin JAR beside them. It then builds a JarInJarClassLoader over all of them, with this
 * plugin's own classloader as its parent. The bootstrap class is loaded by reflection, its enable
 * method is called with this plugin, and the instance and its disable method are kept in fields.
 * onDisable reads those fields to forward shutdown and only then closes the classloader, so the
 * two lifecycle methods share state and must run in that order.
 */
package de.velnovex.datasynchronization.loader;

import de.velnovex.datasynchronization.loader.exception.LoaderException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lightweight bootstrapper that downloads the dependencies of DataSynchronization
 * from Maven Central, loads them together with the embedded plugin JAR in an
 * isolated classloader, and delegates to the real plugin implementation.
 */
public final class DataSyncLoader extends JavaPlugin {

    private static final String BOOTSTRAP_CLASS = "de.velnovex.datasynchronization.DataSynchronization";
    private static final String EMBEDDED_PLUGIN_JAR = "/META-INF/jars/plugin.jar";

    /**
     * Lists only the direct libraries; DependencyManager adds their transitive dependencies. The
     * set on the Guice entry holds group:artifact keys that are skipped anywhere below that entry.
     */
    private static final List<Dependency> DEPENDENCIES = List.of(
            new Dependency("com.google.inject", "guice", "7.0.0",
                    Set.of("com.google.guava:guava")),
            new Dependency("com.zaxxer", "HikariCP", "6.2.1"),
            new Dependency("com.h2database", "h2", "2.3.232"),
            new Dependency("org.mariadb.jdbc", "mariadb-java-client", "3.5.7"),
            new Dependency("org.postgresql", "postgresql", "42.7.10"),
            new Dependency("org.mongodb", "mongodb-driver-sync", "5.3.0"),
            new Dependency("redis.clients", "jedis", "5.2.0"),
            new Dependency("com.rabbitmq", "amqp-client", "5.29.0")
    );

    private JarInJarClassLoader pluginClassLoader;
    private Object bootstrap;
    private Method disableMethod;

    @Override
    public void onEnable() {
        Path libDir = getDataFolder().toPath().resolve("libs");
        DependencyManager depManager = new DependencyManager(libDir, getLogger());

        getLogger().info("Downloading dependencies...");
        // Holds only the JARs that were found or downloaded. Download failures are logged by the
        // manager and do not stop enabling, so the bootstrap starts with whatever was obtained.
        Set<Path> dependencyJars = depManager.resolveAndDownload(DEPENDENCIES);

        // Extract the embedded plugin JAR from our own resources
        Path pluginJar = extractEmbeddedJar(libDir);
        if (pluginJar == null) {
            getLogger().severe("Failed to extract embedded plugin JAR. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Build classloader URLs: plugin JAR first, then all dependencies
        List<URL> urls = new ArrayList<>();
        // The plugin JAR goes in before the libraries. If any path fails to convert to a URL, the
        // plugin is disabled before a classloader exists.
        try {
            urls.add(pluginJar.toUri().toURL());
            for (Path jar : dependencyJars) {
                urls.add(jar.toUri().toURL());
            }
        } catch (Exception e) {
            LoaderException wrapped = new LoaderException("Failed to build classloader URLs", e);
            getLogger().log(Level.SEVERE, wrapped.getMessage(), wrapped);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The count includes the plugin JAR itself, so 20 resolved library JARs are reported as
        // 21.
        getLogger().info("Dependencies loaded (" + urls.size() + " libraries).");

        // The classloader is kept in a field so that onDisable can close it.
        pluginClassLoader = new JarInJarClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());

        // Instantiate the bootstrap class and delegate lifecycle
        try {
            // The bootstrap class needs a no-arg constructor and public methods enable(JavaPlugin)
            // and disable(), because getMethod only finds public methods.
            Class<?> bootstrapClass = pluginClassLoader.loadClass(BOOTSTRAP_CLASS);

            bootstrap = bootstrapClass.getDeclaredConstructor().newInstance();

            Method enableMethod = bootstrapClass.getMethod("enable", JavaPlugin.class);
            disableMethod = bootstrapClass.getMethod("disable");

            // The loaded code receives this loader instance as its JavaPlugin, so it works through
            // this plugin's server-facing identity.
            enableMethod.invoke(bootstrap, this);
        } catch (Exception e) {
            LoaderException wrapped = new LoaderException("Failed to start plugin bootstrap", e);
            getLogger().log(Level.SEVERE, wrapped.getMessage(), wrapped);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Both null checks let shutdown run safely after an enable that stopped early. If
        // extraction or URL building failed, neither field was ever set.
        if (bootstrap != null && disableMethod != null) {
            try {
                disableMethod.invoke(bootstrap);
            } catch (Exception e) {
                getLogger().severe("Error during shutdown: " + e.getMessage());
            }
        }
        if (pluginClassLoader != null) {
            try {
                // The classloader is closed after disable so that the bootstrap's shutdown can
                // still load classes from it.
                pluginClassLoader.close();
            } catch (IOException e) {
                getLogger().warning("Failed to close classloader: " + e.getMessage());
            }
        }
    }

    private Path extractEmbeddedJar(Path libDir) {
        // Reads the JAR nested in this plugin's own resources; a null stream means it was not
        // packaged.
        try (InputStream in = getClass().getResourceAsStream(EMBEDDED_PLUGIN_JAR)) {
            if (in == null) {
                getLogger().severe("Embedded plugin JAR not found at " + EMBEDDED_PLUGIN_JAR);
                return null;
            }

            Files.createDirectories(libDir);
            Path target = libDir.resolve("datasync-plugin.jar");
            // The copy is overwritten on every enable, so the file in libs matches the bundled
            // JAR. Any I/O error returns null, and onEnable treats that as fatal.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            getLogger().severe("Failed to extract plugin JAR: " + e.getMessage());
            return null;
        }
    }
}

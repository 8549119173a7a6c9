package de.velnovex.datasynchronization.loader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the embedded plugin JAR and its downloaded libraries.
 *
 * <p>Delegation is parent-first, the URLClassLoader default. The API, the loader, Bukkit/Paper,
 * Adventure, Gson, Guava and SnakeYAML therefore come from the server's plugin class loader, so
 * other plugins and the implementation share the same classes. Only what the parent does not
 * have is loaded from the URLs.
 */
public final class JarInJarClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public JarInJarClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}

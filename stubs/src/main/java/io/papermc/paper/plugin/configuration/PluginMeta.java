// Stand-in for the Paper server API.
package io.papermc.paper.plugin.configuration;

/** The metadata of a plug-in, read from its descriptor. */
public interface PluginMeta {

    String getVersion();
}

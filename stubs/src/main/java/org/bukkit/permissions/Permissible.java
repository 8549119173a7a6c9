// Stand-in for the Paper server API.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible extends ServerOperator {

    boolean hasPermission(String name);
}

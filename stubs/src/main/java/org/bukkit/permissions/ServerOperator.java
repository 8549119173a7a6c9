// Stand-in for the Paper server API.
package org.bukkit.permissions;

/** Something that can be a server operator. */
public interface ServerOperator {

    boolean isOp();
}

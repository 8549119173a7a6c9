/*
 * Immutable claim of a player's session by a server, guarded by a non-negative fencing token.
 */
package de.velnovex.datasynchronization.session;

import java.util.UUID;

public record SessionOwnership(
        UUID uuid,
        String serverId,
        long fencingToken
) {

    public SessionOwnership {
        if (fencingToken < 0) {
            throw new IllegalArgumentException("fencingToken must be >= 0, got " + fencingToken);
        }
    }

    /**
     * E.g. token 5 passes against 5 and fails against 6.
     */
    public boolean isValidAgainst(long observedToken) {
        return fencingToken >= observedToken;
    }
}

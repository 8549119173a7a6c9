// Stand-in for the Paper server API.
package org.bukkit.advancement;

import java.util.Collection;

/**
 * One player's progress on one advancement.
 */
public interface AdvancementProgress {

    /** True once the criteria awarded fulfil every requirement of the advancement. */
    boolean isDone();

    /**
     * @return true if the criterion exists and was not awarded before
     */
    boolean awardCriteria(String criteria);

    /**
     * @return true if the criterion exists and was awarded before
     */
    boolean revokeCriteria(String criteria);

    /** A copy of the criteria awarded so far. */
    Collection<String> getAwardedCriteria();
}

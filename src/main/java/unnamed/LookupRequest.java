/*
 * Immutable lookup parameters. A negative limit is raised to 0, and both names pass through
 * OperatorUtils.trimOrEmpty.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class LookupRequest {
    public final boolean enabled;
    public final int limit;
    public final String primaryName;
    public final String secondaryName;

    public LookupRequest(int limit, String primaryName, String secondaryName, boolean enabled) {
        this.enabled = enabled;
        List list = Collections.EMPTY_LIST;
        // Clamps only from below: -5 becomes 0, while 10 stays 10.
        this.limit = Math.max(0, limit);
        this.primaryName = OperatorUtils.trimOrEmpty(primaryName);
        this.secondaryName = OperatorUtils.trimOrEmpty(secondaryName);
    }
}

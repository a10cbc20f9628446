/*
 * Groups a UUID, a WorkSpec and a raw tag set under final references as one value.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.UUID;

public final class IdentityBundle {
    public final UUID uuid; public final WorkSpec workSpec; public final LinkedHashSet tags;
    public IdentityBundle(UUID uuid, WorkSpec workSpec, LinkedHashSet tags) { this.uuid = uuid; this.workSpec = workSpec; this.tags = tags; }
}

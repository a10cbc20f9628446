package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * What stands between the station and operating, as the operating card shows it: the reasons CQ
 * cannot start now (blockers, plain text, the first one is shown on the CQ button), the warnings
 * that leave it ready but flagged, and the issues found by the readiness checks
 * ({@link ReadinessIssue}, in the order they were found).
 */
public final class Readiness {
    public final List<String> blockers;
    public final List<String> warnings;
    public final List<ReadinessIssue> issues;

    public Readiness(List<String> blockers, List<String> warnings, List<ReadinessIssue> issues) {
        // The lists are kept read-only; null counts as empty.
        this.blockers = blockers == null ? Collections.emptyList() : Collections.unmodifiableList(blockers);
        this.warnings = warnings == null ? Collections.emptyList() : Collections.unmodifiableList(warnings);
        this.issues = issues == null ? Collections.emptyList() : Collections.unmodifiableList(issues);
    }

    /** Ready when nothing blocks CQ and no issue needs action (severity 3); warnings allow it. */
    public boolean isReady() {
        if (!blockers.isEmpty()) {
            return false;
        }
        for (ReadinessIssue issue : issues) {
            if (issue.severity == 3) {
                return false;
            }
        }
        return true;
    }
}

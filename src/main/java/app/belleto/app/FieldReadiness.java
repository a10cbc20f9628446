/*
 * Turns six condition flags into two lists: blockers, which mean the station is not ready, and
 * warnings, which do not. `compactText` summarises only the first blocker, or else the first
 * warning. `allIssues` returns every blocker followed by every warning.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class FieldReadiness {
    final List<String> blockers;
    final List<String> warnings;

    private FieldReadiness(List<String> blockers, List<String> warnings) {
        // The lists are copied and made unmodifiable, so changes to the caller's lists cannot
        // alter an evaluated result.
        this.blockers = Collections.unmodifiableList(new ArrayList<>(blockers));
        this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    static FieldReadiness evaluate(boolean radioReady, boolean gpsFresh,
                                   boolean referenceValid, boolean storageWritable,
                                   boolean internetRequired, boolean internetAvailable) {
        final ArrayList<String> blockers = new ArrayList<>();
        final ArrayList<String> warnings = new ArrayList<>();
        // The order of these checks decides which blocker `compactText` reports: radio first, then
        // reference, then storage.
        if (!radioReady) blockers.add("Radio or USB audio is not ready");
        if (!referenceValid) blockers.add("Activation reference is missing or invalid");
        if (!storageWritable) blockers.add("Log storage is not writable");
        // Missing GPS and missing Internet only add warnings, so `ready()` can still return true
        // while they are present.
        if (!gpsFresh) warnings.add("GPS time/location is not currently locked");
        if (internetRequired && !internetAvailable) {
            warnings.add("Automatic spotting is waiting for Internet");
        }
        return new FieldReadiness(blockers, warnings);
    }

    boolean ready() {
        return blockers.isEmpty();
    }

    String compactText() {
        // Example: radio not ready and GPS not locked gives "Not ready · Radio or USB audio is not
        // ready", and the GPS warning is not shown.
        if (!ready()) return "Not ready · " + blockers.get(0);
        if (!warnings.isEmpty()) return "Ready with warning · " + warnings.get(0);
        return "Ready · radio, time, reference, and logging checked";
    }

    List<String> allIssues() {
        // A new mutable list is built on each call, so callers can change it without touching the
        // stored lists.
        final ArrayList<String> issues = new ArrayList<>(blockers);
        issues.addAll(warnings);
        return issues;
    }
}

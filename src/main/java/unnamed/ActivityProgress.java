/*
 * Summarises how far an activation has come for one program. build keeps the contacts whose own
 * references name the program, optionally only those from one date, and counts totals, unique keys
 * and dupes. It then asks the program's qualifier how many contacts are required. For POTA it also
 * counts contacts whose other side carries a valid POTA reference, and withContacts can recompute
 * just that pair from a fresh list. The text methods turn these counts into the short figure and
 * the longer description.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public final class ActivityProgress {
    /**
     * Message mode derived from the program in build: POTA, SOTA, or NORMAL for anything else.
     */
    public final MessageMode category;
    public final ProgramId activity;
    public final String reference;
    public final int totalContacts;
    public final int uniqueContacts;
    public final int dupeCount;
    /**
     * Contacts needed to qualify, from the qualifier's fallback count and never negative; zero
     * means no target, so isQualified is false and progress shows the raw total.
     */
    public final int requiredCount;
    /**
     * POTA only: first is how many contacts were counted, second how many had a valid POTA
     * reference on the other side; null for other programs.
     */
    public final IntPair3 qualification;

    public ActivityProgress(MessageMode category, ProgramId activity, String reference,
                            int totalContacts, int uniqueContacts, int dupeCount, int requiredCount,
                            IntPair3 qualification) {
        this.category = category;
        this.activity = activity;
        this.reference = reference;
        this.totalContacts = totalContacts;
        this.uniqueContacts = uniqueContacts;
        this.dupeCount = dupeCount;
        this.requiredCount = requiredCount;
        this.qualification = qualification;
    }

    /**
     * Keeps the non-null contacts that belong to a POTA activation.
     *
     * @param allEntries the contacts to filter.
     * @return a new ArrayList with the matching contacts.
     */
    public static ArrayList<QsoRecord2> filterValid(ArrayList<QsoRecord2> allEntries) {
        var programKey = ProgramId.POTA;
        var validEntries = new ArrayList<QsoRecord2>();
        for (var entry : allEntries) {
            if ((entry != null) && matchesActivity(entry, programKey)) {
                validEntries.add(entry);
            }
        }
        return validEntries;
    }

    public static ActivityProgress build(ProgramId activity, ArrayList<QsoRecord2> entries, String date) {
        var activityMode = ActivationPrograms.findByKey(activity);
        var qualifier = activityMode == null ? Qualifier.DEFAULT : activityMode.qualifier;
        var qualifiedEntries = new ArrayList<QsoRecord2>();
        var uniqueReferences = new HashSet<String>();
        // A null date becomes the empty string, which is also what gets stored as the reference.
        var safeDate = date == null ? "" : date;
        var totalContacts = 0;
        for (var entry : entries) {
            if ((entry == null) || !matchesActivity(entry, activity)) {
                continue;
            }
            // Only count contacts logged on the given date
            if (qualifier.factor == 2) {
                // Dates compare as strings in the compact format, so the caller's date must use
                // that same format.
                var entryDate = DateUtils.format(DateUtils.compactDateFormatter, entry.startMillis);
                if (!safeDate.equals(entryDate)) {
                    continue;
                }
            }
            totalContacts++;
            qualifiedEntries.add(entry);
            var referenceKey = qualifier.criteria.keyOf(entry);
            // Entries whose key is null all share the empty key and count as one unique contact;
            // e.g. 5 contacts over 3 keys give 2 dupes.
            uniqueReferences.add(referenceKey == null ? "" : referenceKey);
        }
        MessageMode targetMode = MessageMode.NORMAL;
        if (ProgramId.POTA.equals(activity)) targetMode = MessageMode.POTA;
        else if (ProgramId.SOTA.equals(activity)) targetMode = MessageMode.SOTA;

        // The qualifier sees a read-only copy of the counted entries, so it cannot alter the list
        // that is passed on to countQualified.
        return new ActivityProgress(
                targetMode,
                activity,
                safeDate,
                totalContacts,
                uniqueReferences.size(),
                Math.max(0, totalContacts - uniqueReferences.size()),
                Math.max(0, qualifier.fallback.count(Collections.unmodifiableList(new ArrayList<>(qualifiedEntries)))),
                countQualified(activity, qualifiedEntries)
        );
    }

    public static boolean matchesActivity(QsoRecord2 entry, ProgramId activity) {
        var safeActivity = activity;
        if (safeActivity == null) {
            return false;
        }
        // Only the operator's own references decide membership; the entry must be non-null, which
        // both callers check first.
        for (var reference : entry.myActivityReferences) {
            if (safeActivity.equals(reference.program)) {
                return true;
            }
        }
        return false;
    }

    public static IntPair3 countQualified(ProgramId activity, ArrayList<QsoRecord2> entries) {
        if (!ProgramId.POTA.equals(activity)) {
            return null;
        }
        var activityMode = ActivationPrograms.findByKey(ProgramId.POTA);
        var requiredUnique = 0;
        for (var entry : entries) {
            for (var reference : entry.theirActivityReferences) {
                // The break counts each contact once even if it lists several valid POTA
                // references; e.g. 3 contacts of which 2 have one give the pair 3 and 2.
                if (ProgramId.POTA.equals(reference.program) && activityMode.referenceValidator.matchesAll(reference.reference)) {
                    requiredUnique++;
                    break;
                }
            }
        }
        return new IntPair3(entries.size(), requiredUnique);
    }

    public String getActivityLabel() {
        var activityMode = ActivationPrograms.findByKey(activity);
        if (activityMode == null) {
            // Unknown programs show their id, or a fixed placeholder when the program is null.
            return activity == null ? "ACTIVITY" : activity.id;
        }
        return activityMode.label.toUpperCase(Locale.US);
    }

    public boolean isQualified() {
        return requiredCount > 0 && uniqueContacts >= requiredCount;
    }

    public String getProgressText() {
        if (ProgramId.POTA.equals(activity) && qualification != null) {
            return qualification.first + "/" + qualification.second;
        }
        // E.g. 7 unique of 10 required reads 7/10; without a target it is just the total.
        return requiredCount <= 0 ? String.valueOf(totalContacts) :
                uniqueContacts + "/" + requiredCount;
    }

    /** The short progress figure, as the main panel's activation line shows it. */
    public String progressText() {
        return getProgressText();
    }

    public String describe(long utcOffsetMillis) {
        var builder = new StringBuilder(getProgressText());
        if (ProgramId.POTA.equals(activity)) {
            builder.append(" QSOs/P2P QSOs");
        } else if (ProgramId.SOTA.equals(activity)) {
            builder.append(" different stations");
        } else {
            builder.append(" qualifying contacts");
        }
        if (!ProgramId.POTA.equals(activity)) {
            builder.append(" · ").append(totalContacts).append(" total");
        }
        if (dupeCount > 0) {
            builder.append(" · ").append(dupeCount).append(" dupes");
        }
        // A negative offset leaves out the rollover; e.g. 5,400,000 ms is 90 minutes and prints
        // 01:30.
        if (ProgramId.POTA.equals(activity) && utcOffsetMillis >= 0L) {
            var minutes = Math.max(0L, utcOffsetMillis / 60_000L);
            builder.append(" · UTC rollover ").append(String.format(Locale.US, "%02d:%02d",
                    minutes / 60L, minutes % 60L));
        }
        if (isQualified()) {
            builder.append(" · Qualified");
        }
        return builder.toString();
    }

    public ActivityProgress withContacts(ArrayList<QsoRecord2> entries) {
        if (!ProgramId.POTA.equals(activity)) {
            return this;
        }
        // Only the qualification pair is recomputed, from the POTA contacts of the new list; every
        // other count keeps its value from build.
        return new ActivityProgress(category, activity, reference, totalContacts,
                uniqueContacts, dupeCount, requiredCount,
                countQualified(activity, filterValid(entries)));
    }
}

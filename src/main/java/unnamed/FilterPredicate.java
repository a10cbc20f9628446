/*
 * A predicate whose test depends on kind, fixed at construction. Each kind casts the value to its
 * own expected type, so a value of the wrong type throws ClassCastException.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final int kind;

    public FilterPredicate(final int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(final Object value) {
        final Object object = value;
        switch (kind) {
            case 0:
                return !((QsoRecord2) object).hasProgram();
            case 1:
                return (ProgramLink) object == null;
            case 2:
                // Only the first two characters are checked, trimmed and upper-cased, against the
                // map's values; a string shorter than two characters throws.
                final String iso3 = ((String) object).substring(0, 2);
                return CountryCodes.countryCodes.containsValue(iso3.trim().toUpperCase(Locale.US));
            case 3:
                return ((QsoRecord2) object).frequencyHz >= 30_000_000;
            case 4:
                final String iso2 = (String) object;
                // Accepts any String; the cast still rejects other types.
                return true;
            case 5:
                return EpochGuardedTask.class.isInstance((Runnable) object);
            case 6:
                return PrioritizedTask.class.isInstance((Runnable) object);
            case 7:
                return ((String) object).startsWith("nws-radar-");
            case 8:
                return ((QsoSession2) object).state == ProgressState2.IN_PROGRESS;
            // Every kind outside 0 to 8, negatives included, tests for phase 2.
            default:
                return ((PhaseInfo) object).phase == 2;
        }
    }
}

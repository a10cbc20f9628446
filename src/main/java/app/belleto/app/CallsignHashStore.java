/*
 * Keeps a bounded, insertion-ordered set of normalized callsigns and mirrors it into
 * SharedPreferences as newline-joined text. The constructor reloads that text through the same
 * validation that every add path uses, so stored entries obey the same rules as new ones. Each
 * public add method filters its input through addInternal and writes the whole set back only when
 * at least one value was actually inserted. Public methods synchronize on the instance to guard
 * the set, and apply() hands the preference write off without waiting for it to reach storage.
 */
package app.belleto.app;

import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class CallsignHashStore {
    private static final String PREF_KEY = "callsign_hash_dictionary";
    /**
     * Once the set grows past this cap, the earliest-inserted entries are evicted first.
     */
    private static final int MAX_CALLSIGNS = 1_500;
    private final SharedPreferences preferences;
    private final LinkedHashSet<String> callsigns = new LinkedHashSet<>();

    CallsignHashStore(SharedPreferences preferences) {
        this.preferences = preferences;
        String encoded = preferences.getString(PREF_KEY, "");
        // An empty stored string splits into one empty token, which addInternal rejects; loading
        // never calls persist, even if the cap trims entries.
        if (encoded != null) for (String call : encoded.split("\\n")) addInternal(call);
    }

    synchronized void add(String call) { if (addInternal(call)) persist(); }

    synchronized void addAll(List<String> calls) {
        boolean changed = false;
        if (calls != null) for (String call : calls) changed |= addInternal(call);
        if (changed) persist();
    }

    /** Add callsign entities from a decode window, preserving line order. */
    synchronized void addDecodeWindow(DecodeWindow window) {
        boolean changed = false;
        if (window != null) {
            for (DecodedSpot spot : window.spots) {
                // A suspect spot contributes neither its own callsign nor the one it addresses.
                if (spot == null || spot.isSuspect()) continue;
                // The sender is added before the addressed call, so insertion order, and thus
                // eviction order, follows the spot's line order.
                changed |= addInternal(spot.callsign);
                changed |= addInternal(spot.addressedCallsign);
            }
        }
        if (changed) persist();
    }

    synchronized String encoded() { return String.join("\n", callsigns); }
    synchronized int size() { return callsigns.size(); }

    private boolean addInternal(String value) {
        // Null becomes "" and is rejected below; Locale.US keeps upper-casing independent of the
        // device locale.
        String call = value == null ? "" : value.trim().toUpperCase(Locale.US);
        // Brackets are stripped before the length check, so "<k1abc>" is stored as "K1ABC" and
        // counts as 5 characters.
        if (call.startsWith("<") && call.endsWith(">")) call = call.substring(1, call.length() - 1);
        if (call.isEmpty() || call.length() > 11 || call.equals("...")) return false;
        for (int i = 0; i < call.length(); i++) {
            char ch = call.charAt(i);
            // Only A-Z, digits, '/' and space pass; one other character rejects the whole value.
            if (!(ch == '/' || ch == ' ' || Character.isDigit(ch)
                    || ch >= 'A' && ch <= 'Z')) return false;
        }
        // A repeated call returns false and keeps its original position, so eviction follows first
        // insertion, not most recent use.
        if (callsigns.contains(call)) return false;
        boolean changed = callsigns.add(call);
        // Removes from the iterator head, which is the oldest insertion; a single add can push the
        // size at most one past the cap.
        while (callsigns.size() > MAX_CALLSIGNS) {
            String oldest = callsigns.iterator().next();
            callsigns.remove(oldest);
        }
        return changed;
    }

    private void persist() { preferences.edit().putString(PREF_KEY, String.join("\n", callsigns)).apply(); }
}

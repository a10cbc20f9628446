/*
 * Wraps one LinkedHashMap that backs several separate keyed stores, each with its own group of
 * methods. The stores are adapters by program id with cached-location queries and snapshots,
 * migrations by start and end version, per-callsign ignore policies with expiry and scope checks,
 * attempt statistics read from and written to JSON, and slots by work id. Keys keep insertion
 * order, or access order when the map is built with kind 2. The policy and statistics methods
 * synchronize on the instance; the adapter, migration and slot methods do not.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method expects its own key and value types (ProgramId to CatalogAdapter, Integer to
 * TreeMap, callsign to PolicyEntry, String to AttemptStats, WorkGenerationalId to CatalogSlot), so use
 * an instance only through the methods that match how it was filled; mixed types end in
 * ClassCastException.
 */
public final class IgnoreMap {

    public final LinkedHashMap entries;

    public IgnoreMap(int kind) {
        switch (kind) {
            // With kind 2, each get moves an entry to the end, so iteration runs from least to
            // most recently used; any other kind keeps insertion order.
            case 2:
                // access-ordered map
                entries = new LinkedHashMap(0, 0.75F, true);
                return;
            default:
                entries = new LinkedHashMap();
                return;
        }
    }

    /**
     * Indexes the given adapters by program id in list order and skips nulls; two adapters with
     * the same id stop construction through Log2.fail.
     */
    public IgnoreMap(ArrayList orderedAdapters) {
        entries = new LinkedHashMap();

        for (Object item : orderedAdapters) {
            CatalogAdapter catalogAdapter = (CatalogAdapter) item;
            if (catalogAdapter == null) continue;
            ProgramId id = catalogAdapter.programId();
            // put returns the value already stored under the id, which is how a repeated id is
            // detected.
            if (entries.put(id, catalogAdapter) != null) {
                Log2.fail("Duplicate activation catalog adapter");
                // fail() does not return
                throw null;
            }
        }
    }

    public void register(DatabaseMigration migration) {
        // getClass throws NullPointerException at once for a null migration.
        migration.getClass();

        int startVersion = migration.startVersion;
        int endVersion = migration.endVersion;

        Integer integer = startVersion;
        // Migrations nest as start version, then a TreeMap from end version to migration, so each
        // start keeps its ends sorted; e.g. 3 to 4 and 3 to 5 share the inner map under 3.
        TreeMap treeMap =
                (TreeMap)
                        entries.computeIfAbsent(
                                integer, key -> new TreeMap());

        // A second migration with the same start and end replaces the first; only a warning is
        // logged.
        if (treeMap.containsKey(endVersion)) {
            Log.w(
                    "ROOM",
                    "Overriding migration " + ((DatabaseMigration)treeMap.get(endVersion)) + " with " + migration);
        }
        treeMap.put(endVersion, migration);
    }
    /**
     * Answers a cached-location query with a result code: 4 when no adapter is registered, 1 with
     * the loader's list when the snapshot is available, 2 when it is not, and 5 when the snapshot
     * or the load throws.
     */
    public CatalogLookupResult queryCached(ProgramId activationProgram, LocationLoader locationLoader) {
        CatalogAdapter catalogAdapter = (CatalogAdapter) entries.get(activationProgram);
        if (catalogAdapter == null) {
            return new CatalogLookupResult(4, 0, "This activation program has no local catalog adapter", Collections.emptyList());
        } else {
            try {
                CatalogSnapshot snapshot = catalogAdapter.snapshot();

                if (snapshot.available) {
                    List cachedPrograms = locationLoader.load(catalogAdapter);
                    return new CatalogLookupResult(1, 0, "", cachedPrograms);
                } else {
                    List empty = Collections.emptyList();
                    return new CatalogLookupResult(2, 0, "No cached locations are available", empty);
                }
            } catch (RuntimeException | LinkageError e) {
                List empty = Collections.emptyList();

                catalogSnapshot(activationProgram);

                // A null or blank message becomes the fixed text; otherwise it is trimmed, e.g. "
                // disk full " gives "disk full".
                String errorMessage =
                        e.getMessage() == null || e.getMessage().trim().isEmpty()
                                ? "Cached location query failed"
                                : e.getMessage().trim();

                return new CatalogLookupResult(5, 0, errorMessage, empty);
            }
        }
    }

    /**
     * Null gives an empty string; anything else is trimmed and upper-cased with the US locale, so
     * the device locale does not change the result, e.g. " k-1234 " gives "K-1234".
     */
    public static String normalizeKey(String s) {
        if (s == null) {
            return "";
        }
        return s.trim().toUpperCase(Locale.US);
    }

    public synchronized void setPolicy(String callsignIn, String scopeIn) {
        String callsign = CursorUtil.pickBaseCallsign(callsignIn);
        String scope = normalizeKey(scopeIn);

        // Nothing is stored without a callsign and a scope, and the NORMAL scope is never stored.
        if (callsign.isEmpty() || scope.isEmpty() || "NORMAL".equals(scope)) {
            return;
        }

        // A later setPolicy for the same callsign replaces this entry. check matches a type-2
        // entry only while the current activation reference normalizes to its scope.
        entries.put(
                callsign,
                new PolicyEntry(2, 0L, callsign, scope));
    }

    public static IgnoreMap parseStats(JSONArray array) {
        // Kind 3 keeps insertion order, so the map follows the array order.
        IgnoreMap map = new IgnoreMap(3);

        if (array == null) {
            return map;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }

            String key = object.optString("key", "");
            int attempts = object.optInt("attempts", 0);
            int successes = object.optInt("successes", 0);

            // Objects with an empty key or no positive attempts are dropped. Successes are clamped
            // into 0..attempts, e.g. attempts 5 with successes 8 store 5, and successes -2 store
            // 0.
            if (!key.isEmpty() && attempts > 0) {
                AttemptStats stats = new AttemptStats();

                stats.attempts = Math.max(0, attempts);
                stats.successes =
                        Math.max(
                                0,
                                Math.min(stats.attempts, successes));

                // A repeated key keeps its first position but takes the later object's counts.
                map.entries.put(key, stats);
            }
        }

        return map;
    }

    /**
     * Builds MODE|BAND|bucket, where bucket is frequencyKHz / 10 clamped to 0..9; e.g. 74 gives 7,
     * 250 gives 9, -15 gives 0, and a null mode or band becomes UNKNOWN.
     */
    public static String formatKey(FtMode mode, Band band, int frequencyKHz) {
        int bucket = Math.max(0, Math.min(9, frequencyKHz / 10));
        return (mode == null ? "UNKNOWN" : mode.name())
                + "|"
                + (band == null ? "UNKNOWN" : band.name())
                + "|"
                + bucket;
    }

    /**
     * A null value, or one whose type matches a listed type, is stored unchanged; primitive arrays
     * are converted element by element, and any other type throws IllegalArgumentException naming
     * the key. Keys copied before the throw stay stored.
     */
    public void putAll(HashMap values) {
        for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();

            if (value != null) {
                ClassRef type = ClassRefs.of(value.getClass());
                if (!type.equals(ClassRefs.of(boolean.class))
                        && !type.equals(ClassRefs.of(byte.class))
                        && !type.equals(ClassRefs.of(int.class))
                        && !type.equals(ClassRefs.of(long.class))
                        && !type.equals(ClassRefs.of(float.class))
                        && !type.equals(ClassRefs.of(double.class))
                        && !type.equals(ClassRefs.of(String.class))
                        && !type.equals(ClassRefs.of(Boolean[].class))
                        && !type.equals(ClassRefs.of(Byte[].class))
                        && !type.equals(ClassRefs.of(Integer[].class))
                        && !type.equals(ClassRefs.of(Long[].class))
                        && !type.equals(ClassRefs.of(Float[].class))
                        && !type.equals(ClassRefs.of(Double[].class))
                        && !type.equals(ClassRefs.of(String[].class))) {
                    // primitive arrays are stored boxed
                    Object[] boxed;
                    // e.g. an int[] {1, 2} is stored as Integer[] {1, 2}; a type that no branch
                    // matches reaches the final else and throws.
                    if (type.equals(ClassRefs.of(boolean[].class))) {
                        boolean[] source = (boolean[]) value;
                        Boolean[] target = new Boolean[source.length];
                        for (int i = 0; i < source.length; i++) {
                            target[i] = source[i];
                        }
                        boxed = target;
                    } else if (type.equals(ClassRefs.of(byte[].class))) {
                        byte[] source = (byte[]) value;
                        Byte[] target = new Byte[source.length];
                        for (int i = 0; i < source.length; i++) {
                            target[i] = source[i];
                        }
                        boxed = target;
                    } else if (type.equals(ClassRefs.of(int[].class))) {
                        int[] source = (int[]) value;
                        Integer[] target = new Integer[source.length];
                        for (int i = 0; i < source.length; i++) {
                            target[i] = source[i];
                        }
                        boxed = target;
                    } else if (type.equals(ClassRefs.of(long[].class))) {
                        long[] source = (long[]) value;
                        Long[] target = new Long[source.length];
                        for (int i = 0; i < source.length; i++) {
                            target[i] = source[i];
                        }
                        boxed = target;
                    } else if (type.equals(ClassRefs.of(float[].class))) {
                        float[] source = (float[]) value;
                        Float[] target = new Float[source.length];
                        for (int i = 0; i < source.length; i++) {
                            target[i] = source[i];
                        }
                        boxed = target;
                    } else if (type.equals(ClassRefs.of(double[].class))) {
                        double[] source = (double[]) value;
                        Double[] target = new Double[source.length];
                        for (int i = 0; i < source.length; i++) {
                            target[i] = source[i];
                        }
                        boxed = target;
                    } else {
                        throw new IllegalArgumentException("Key " + key + " has invalid type " + type);
                    }
                    value = boxed;
                }
            }

            entries.put(key, value);
        }
    }

    /**
     * The surviving values come back as a new list built under the lock, so callers can iterate it
     * freely; e.g. a count-1 rule with timeout 1000 is removed when now is 1000.
     */
    public ArrayList pruneExpired(long now) {
        synchronized (this) {
            synchronized (this) {
                // A timed rule (count 1) whose timeout has passed is stale; other rules stay.
                entries.entrySet().removeIf(entry -> {
                    PolicyEntry rule = (PolicyEntry) ((Map.Entry) entry).getValue();
                    return rule.count == 1 && rule.timeoutMillis <= now;
                });
            }
            return new ArrayList(entries.values());
        }
    }

    /**
     * Returns the stored slot or creates, stores and returns a new one, so every call for one key
     * gets the same slot.
     */
    public CatalogSlot slotFor(WorkGenerationalId key) {
        return (CatalogSlot)
                entries.computeIfAbsent(key, k -> new CatalogSlot(key));
    }

    public CatalogSlot remove(WorkGenerationalId key) {
        // A null key throws NullPointerException at once; a key that is not stored returns null.
        key.getClass();
        return (CatalogSlot) entries.remove(key);
    }

    /**
     * Removes every slot whose key's workSpecId equals the callsign and returns those slots in map
     * order.
     */
    public List removeByCallsign(String callsign) {
        callsign.getClass();

        // Matches are collected first and removed in a second loop, because removing from the map
        // while iterating its entry set would throw ConcurrentModificationException.
        LinkedHashMap<WorkGenerationalId, CatalogSlot> removed = new LinkedHashMap();

        for (Map.Entry<WorkGenerationalId, CatalogSlot> entry :
                (Set<Map.Entry<WorkGenerationalId, CatalogSlot>>) entries.entrySet()) {
            if (CursorUtil.objectsEqual(entry.getKey().workSpecId, callsign)) {
                removed.put(entry.getKey(), entry.getValue());
            }
        }

        for (WorkGenerationalId key : removed.keySet()) {
            entries.remove(key);
        }

        return CollectionsUtil.toList(removed.values());
    }

    /**
     * Returns null both when no adapter is registered and when snapshot throws, so a null result
     * does not say which.
     */
    public CatalogSnapshot catalogSnapshot(ProgramId activationProgram) {
        CatalogAdapter catalogAdapter = (CatalogAdapter) entries.get(activationProgram);

        if (catalogAdapter == null) {
            return null;
        }

        try {
            return catalogAdapter.snapshot();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Same as catalogSnapshot, under the name the activation form calls. */
    public CatalogSnapshot snapshot(ProgramId activationProgram) {
        return catalogSnapshot(activationProgram);
    }

    /**
     * Reports an ignore only while the entry applies: an expired type-1 entry is removed and
     * reported as none, and a type-2 entry counts only when the current activation reference
     * normalizes to its scope.
     */
    public synchronized PolicyResult check(long now, String callsignIn, String currentActivationReference) {
        String callsign = CursorUtil.pickBaseCallsign(callsignIn);
        PolicyEntry entry = (PolicyEntry)entries.get(callsign);

        if (entry == null) {
            return PolicyResult.NONE;
        }

        if (entry.type == 1
                && entry.expiresAt <= now) {
            entries.remove(callsign);
            return PolicyResult.NONE;
        }

        if (entry.type == 2
                && !entry.scope.equals(
                normalizeKey(currentActivationReference))) {
            return PolicyResult.NONE;
        }

        long remainingMs = Math.max(0L, entry.expiresAt - now);
        // Rounds the remaining time up to whole minutes, at least 1: 61,000 ms gives 2, 60,000 ms
        // gives 1, 0 ms still gives 1.
        long remainingMinutes = Math.max(1L, (remainingMs + 59_999L) / 60_000L);

        return new PolicyResult(
                entry.type,
                entry.scope,
                policyText(entry, remainingMinutes),
                true);
    }

    /**
     * Types 3 and 2 get fixed labels; every other type shows the rounded minutes, e.g. "5m".
     */
    private static String policyText(PolicyEntry entry, long remainingMinutes) {
        switch (entry.type) {
            case 3:
                return "IGNORED \u00b7 PERMANENT";

            case 2:
                return "IGNORED \u00b7 THIS ACTIVATION";

            default:
                return "IGNORED \u00b7 " + remainingMinutes + "m";
        }
    }

    /**
     * Every value must be an AttemptStats, as parseStats stores them. The array follows map order,
     * so parseStats followed by toJson keeps the order of the entries it accepted.
     */
    public synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();

        for (Map.Entry entry :
                (Set<Map.Entry>) entries.entrySet()) {
            array.put(
                    new JSONObject()
                            .put("key", entry.getKey())
                            .put(
                                    "attempts",
                                    ((AttemptStats)entry.getValue()).attempts)
                            .put(
                                    "successes",
                                    ((AttemptStats)entry.getValue()).successes));
        }

        return array;
    }
}

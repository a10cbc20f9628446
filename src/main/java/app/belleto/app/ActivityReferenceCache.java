/*
 * Persists looked-up activity references, with their name and active flag, to a tab-separated text
 * file and keeps at most 256 of them in least-recently-used order. The constructor loads the file
 * once, and each accepted put rewrites the whole file. Keys join the kind name and the normalized
 * reference with "|", for example "POTA|" followed by the reference.
 */
package app.belleto.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/** Small persistent LRU cache; escaped names keep the file line-oriented. */
final class ActivityReferenceCache {
    private static final int MAX_ENTRIES = 256;
    private final File file;
    /**
     * Access order is on, so get and put move an entry to the end and the iterator's first key is
     * the least recently used.
     */
    private final LinkedHashMap<String, ActivityReferenceLookupClient.Result> entries =
            new LinkedHashMap<>(32, 0.75f, true);

    ActivityReferenceCache(File file) {
        this.file = file;
        load();
    }

    synchronized ActivityReferenceLookupClient.Result get(ActivityKind kind, String reference) {
        return entries.get(key(kind, reference));
    }

    synchronized void put(ActivityKind kind, ActivityReferenceLookupClient.Result result) {
        // Only found results are cached; a miss is never stored, so it will be looked up again
        // next time.
        if (kind == null || result == null || !result.found) return;
        entries.put(key(kind, result.reference), result);
        while (entries.size() > MAX_ENTRIES) {
            // Evicts from the head, the least recently used entry, until 256 or fewer remain.
            entries.remove(entries.keySet().iterator().next());
        }
        save();
    }

    private void load() {
        if (file == null || !file.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of 4 keeps any further tabs inside the name field; lines with fewer
                // fields are skipped.
                String[] fields = line.split("\\t", 4);
                if (fields.length != 4) continue;
                ActivityKind kind = ActivityKind.fromStored(fields[0]);
                String ref = ActivityReferenceLookupClient.normalize(fields[1]);
                // Any value other than "1" loads as inactive.
                boolean active = "1".equals(fields[2]);
                // Reverses save's escaping of newlines and tabs in the name.
                String name = fields[3].replace("\\n", "\n").replace("\\t", "\t");
                entries.put(key(kind, ref), ActivityReferenceLookupClient.Result.found(ref, name, active));
            }
        } catch (Exception ignored) {
            // Any read error drops even the lines already loaded, leaving an empty cache.
            entries.clear(); // an unreadable cache is discarded
        }
    }

    private void save() {
        if (file == null) return;
        // The file is overwritten each time; write errors are swallowed, so the entry stays in
        // memory even if the disk copy is not updated.
        try (FileWriter writer = new FileWriter(file, false)) {
            for (Map.Entry<String, ActivityReferenceLookupClient.Result> item : entries.entrySet()) {
                // The first part of the key is the kind name, written as the first field so load
                // can parse it back with fromStored.
                String[] key = item.getKey().split("\\|", 2);
                ActivityReferenceLookupClient.Result result = item.getValue();
                writer.write(key[0] + "\t" + result.reference + "\t"
                        + (result.active ? "1" : "0") + "\t"
                        + result.name.replace("\t", "\\t").replace("\n", "\\n") + "\n");
            }
        } catch (Exception ignored) {
        }
    }

    private static String key(ActivityKind kind, String reference) {
        return (kind == null ? ActivityKind.NORMAL : kind).name() + "|"
                + ActivityReferenceLookupClient.normalize(reference);
    }
}

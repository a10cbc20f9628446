/*
 * Holds an integer and two object slots, filled either with a table parsed from tab-separated text
 * or with other payloads from the remaining constructors. The parser reads UTF-8 lines into two
 * maps keyed by identity, one for rows marked P and one for rows marked E. The map constructor
 * wraps copies of both as unmodifiable maps and records the longest pinned key. Missing or
 * incomplete input gives null with a warning, and a malformed row stops parsing with an
 * IOException.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PinnedDxccTable {
    public final int maxKeyLength;
    public final Object pinned;
    public final Object extra;

    /**
     * Keys must be strings, and later changes to the caller's maps do not show through the copies.
     * maxKeyLength counts only pinned keys: pinned keys AB1 and AB12 give 4 whatever extra holds,
     * and an empty pinned map gives 0.
     */
    public PinnedDxccTable(Map pinned, Map extra) {
        this.pinned = Collections.unmodifiableMap(new HashMap(pinned));
        this.extra = Collections.unmodifiableMap(new HashMap(extra));
        int longest = 0;
        for (String key : (Set<String>) pinned.keySet()) {
            longest = Math.max(longest, key.length());
        }
        this.maxKeyLength = longest;
    }

    /**
     * Returns null for a null stream, throws IOException on the first bad row, and closes the
     * reader, and with it the stream, when reading ends.
     */
    public static PinnedDxccTable parsePinned(InputStream input) throws IOException {
        if (input == null) {
            Diagnostics.warn("Pinned DXCC table is missing.");
            return null;
        }
        HashMap pinned = new HashMap();
        HashMap extra = new HashMap();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # are skipped before any validation.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a row ending in a tab splits into
                // four parts and is rejected instead of passing as three.
                String[] parts = line.split("\\t", -1);
                // A valid row is a kind, an identity made of A-Z, 0-9 or '/', and either ? or a
                // code in NUMERIC_CODES; the row P, AB1, ? stores ? under AB1 in the pinned map.
                if (parts.length != 3
                        || !parts[1].matches("[A-Z0-9/]+")
                        || (!"?".equals(parts[2]) && !CountryCodeTables.NUMERIC_CODES.contains(parts[2]))) {
                    throw new IOException("Pinned DXCC table contains an invalid row.");
                }
                Map target;
                if ("P".equals(parts[0])) {
                    target = pinned;
                } else if ("E".equals(parts[0])) {
                    target = extra;
                } else {
                    throw new IOException("Pinned DXCC table contains an invalid kind.");
                }
                // An identity may appear once per kind; the same identity under both P and E goes
                // into separate maps and is accepted.
                if (target.putIfAbsent(parts[1], parts[2]) != null) {
                    throw new IOException("Pinned DXCC table repeats an identity.");
                }
            }
        }
        // Both kinds must be present, so a file with only P rows yields null with a warning rather
        // than a table.
        if (pinned.isEmpty() || extra.isEmpty()) {
            Diagnostics.warn("Pinned DXCC table is incomplete.");
            return null;
        }
        return new PinnedDxccTable(pinned, extra);
    }

    /**
     * Null arguments become an empty byte array and an empty string, so neither slot is null
     * afterwards.
     */
    public PinnedDxccTable(int i, String str, byte[] bytes) {
        this.maxKeyLength = i;
        this.pinned = bytes == null ? new byte[0] : bytes;
        this.extra = str == null ? "" : str;
    }

    public PinnedDxccTable(int i, String str, RadioStatusReport radioStatusReport) {
        // Statuses 0 and 1 are refused and the constructor never completes for them; the text is
        // stored trimmed, or empty when null.
        if (i == 0 || i == 1) {
            Checks.fail("A terminal sweep status is required.");
            throw null;
        }
        this.maxKeyLength = i;
        this.extra = str == null ? "" : str.trim();
        this.pinned = radioStatusReport;
    }

    public PinnedDxccTable(int i, Object obj, String str) {
        this.maxKeyLength = i;
        this.pinned = obj;
        this.extra = str == null ? "" : str.trim();
    }

    public PinnedDxccTable(int i, RadioStatusReport radioStatusReport, MeterReadings listEntry) {
        // A zero status or a null report is refused; the MeterReadings value is stored as given,
        // even when null.
        if (i == 0 || radioStatusReport == null) {
            Checks.fail("Tune completion and restoration are required.");
            throw null;
        }
        this.maxKeyLength = i;
        this.pinned = radioStatusReport;
        this.extra = listEntry;
    }

    public PinnedDxccTable(String str, QsoRecord2 qsoRecord2, int i) {
        this.extra = str;
        this.pinned = qsoRecord2;
        this.maxKeyLength = i;
    }

    public PinnedDxccTable(short[] shorts, int i, long[] longs) {
        this.pinned = shorts;
        this.maxKeyLength = i;
        this.extra = longs;
    }
}

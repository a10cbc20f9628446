package unnamed;

import android.database.Cursor;

import app.belleto.app.LocalCacheDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import kotlin.UninitializedPropertyAccessException;

public abstract class BelletoUtils {

    /**
     * Shared zero-length result that toArray returns for empty collections, so an empty input
     * never allocates a new array.
     */
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    /**
     * Baud rates that openIcomRadio tries, in this order, after its quick probe at 19,200 baud
     * fails. At each rate it tries every address in CIV_ADDRESSES.
     */
    public static final int[] BAUD_RATES = {38_400, 115_200, 19_200, 4_800, 1_200, 300, 9_600};
    /**
     * Addresses probed at each baud rate. They are the same nine values that openCivIdentity
     * accepts as identity bytes, so a radio left at the address equal to its own identity is found
     * by the scan.
     */
    public static final int[] CIV_ADDRESSES = {0x94, 0xB6, 0xA4, 0x5E, 0x58, 0x88, 0x98, 0xA2, 0xAC};

    /**
     * Leading marker bytes of a profile file: three ASCII letters followed by a zero byte.
     */
    public static final byte[] PROFILE_MAGIC = new byte[] {'p', 'r', 'o', '\0'};

    /**
     * Leading marker bytes of a profile metadata file, with the same layout as PROFILE_MAGIC and a
     * different third letter.
     */
    public static final byte[] PROFILE_META_MAGIC = new byte[] {'p', 'r', 'm', '\0'};

    /**
     * One ReferenceListReader instance held in a static field, so every caller that reads it gets
     * the same object.
     */
    public static final ReferenceListReader SHARED_LOCK = new ReferenceListReader();

    /**
     * Reads the ADIF FREQ field, which is in MHz, and returns whole Hz: "14.074" moves six places
     * to 14074000. longValueExact rejects fractional Hz and overflow, so "14.0740005" gives -1. A
     * missing FREQ becomes "", which throws NumberFormatException and also gives -1.
     */
    public static long parseFreqFromMap(Map rec) {
        try {
            String freqMhz = getUpperField("FREQ", rec);
            java.math.BigDecimal hz = new java.math.BigDecimal(freqMhz)
                    .movePointRight(6);
            return hz.longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return -1L;
        }
    }

    /**
     * The key is trimmed and upper-cased before the lookup, so " call" finds the "CALL" entry that
     * parseAdifLog stores. A null key, or a key with no entry, gives "". A value found is returned
     * trimmed.
     */
    public static String getTrimmedField(String key, LinkedHashMap fieldMap) {
        if (key != null) {
            String v = (String) fieldMap.get(trimUpper(key));
            if (v != null) {
                return v.trim();
            }
        }
        return "";
    }

    /**
     * Reverses asExecutor. If the executor is a MainThreadExecutor wrapping a dispatcher, that
     * dispatcher comes back unchanged, so converting back and forth does not stack wrappers. Any
     * other executor is wrapped in a new ExecutorDispatcher.
     */
    public static final ContinuationDispatcher toDispatcher(Executor executor) {
        MainThreadExecutor e = executor instanceof MainThreadExecutor ? (MainThreadExecutor) executor : null;
        if (e != null) {
            ContinuationDispatcher d = e.dispatcher;
            if (d != null) return d;
        }
        return new ExecutorDispatcher(executor);
    }

    /**
     * Writes one dex's profile body in the order readProfileEntries reads it: the hot-method
     * entries, then the class index deltas, then the two-plane method bitmap. buildProfileBytes
     * checks the total against the header sizes, so the three parts must agree with classSetSize
     * and hotMethodRegionSize.
     */
    public static void writeHotFlags(ByteArrayOutputStream baos, DexProfile dex) throws IOException {
        writeHotClassDeltas(baos, dex);
        int methodCount = dex.numMethodIds;
        int[] offsets = dex.classes;
        int lastOffset = 0;
        // Class indexes are written as deltas from the previous index, which requires ascending
        // order. For example {3, 10, 12} is written as 3, 7, 2, and readUShortArray restores it by
        // keeping a running sum.
        for (int offset : offsets) {
            EncodingUtils.writeUInt16(baos, offset - lastOffset);
            lastOffset = offset;
        }
        // Two bits per method, a hot plane and then a startup plane, rounded up to whole bytes.
        // For 10 methods: 20 bits, (27 & ~7) = 24, so 3 bytes.
        int bitMapSize = ((2 * methodCount + 7) & ~7) / 8;
        byte[] flags = new byte[bitMapSize];
        for (Object item : dex.methods.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            int methodIndex = (Integer) entry.getKey();
            int methodFlags = (Integer) entry.getValue();
            // Flag 2 sets bit methodIndex in the first plane. For index 11 that is byte 1, bit 3.
            if ((methodFlags & 2) != 0) {
                // hot
                int byteOffset = methodIndex / 8;
                int bitOffset = methodIndex % 8;
                flags[byteOffset] |= (1 << bitOffset);
            }
            // Flag 4 sets a bit in the second plane, which starts methodCount bits in. With 10
            // methods, index 3 lands at bit 13, which is byte 1, bit 5.
            if ((methodFlags & 4) != 0) {
                // startup
                int index = methodIndex + methodCount;
                int byteOffset = index / 8;
                int bitOffset = index % 8;
                flags[byteOffset] |= (1 << bitOffset);
            }
        }
        baos.write(flags);
    }

    /**
     * Builds the profile key naming a dex inside its apk. The separator is "!" by default and ":"
     * for the two older versions. "classes.dex" is reduced to apkPath alone. A bare dex name is
     * joined with the separator, so "base.apk" with "classes2.dex" gives "base.apk!classes2.dex".
     * A key that already has a separator, or ends in ".apk", only has its separators converted. An
     * empty apkPath takes the conversion branch.
     */
    public static String encodeProfileKey(String apkPath, String dexKey, byte[] magic) {
        String separator = "!";
        if (Arrays.equals(magic, AdifLotwUtils.LEGACY_VERSION) || Arrays.equals(magic, AdifLotwUtils.METHOD_LIST_VERSION)) {
            separator = ":";
        }
        if (apkPath.length() > 0) {
            if (dexKey.equals("classes.dex")) {
                return apkPath;
            } else if (!dexKey.contains("!") && !dexKey.contains(":") && !dexKey.endsWith(".apk")) {
                if (Arrays.equals(magic, AdifLotwUtils.LEGACY_VERSION) || Arrays.equals(magic, AdifLotwUtils.METHOD_LIST_VERSION)) {
                    separator = ":";
                }
                return apkPath + separator + dexKey;
            } else if ("!".equals(separator)) {
                return dexKey.replace(":", "!");
            } else if (":".equals(separator)) {
                return dexKey.replace("!", ":");
            } else {
                return dexKey;
            }
        } else if ("!".equals(separator)) {
            return dexKey.replace(":", "!");
        } else {
            return ":".equals(separator) ? dexKey.replace("!", ":") : dexKey;
        }
    }

    /**
     * Writes the 16-byte line header and then the key. The header fields are key length (2), class
     * count (2), hot-region byte size (4), dex checksum (4) and method count (4). This matches the
     * 16 that buildProfileBytes adds per dex and the field order readProfileEntries reads back.
     */
    public static void writeDexKey(ByteArrayOutputStream baos, DexProfile dex, String dexKey)
            throws IOException {
        // The length is counted in UTF-8 bytes, not chars, because bytes are what get written. A
        // key with non-ASCII characters is longer than its String length.
        byte[] dexKeyBytes = dexKey.getBytes(StandardCharsets.UTF_8);

        int dexKeySize = dexKeyBytes.length;

        // Write profile line header info
        EncodingUtils.writeUInt16(baos, dexKeySize);
        EncodingUtils.writeUInt16(baos, dex.classSetSize);
        EncodingUtils.writeUInt(baos, dex.hotMethodRegionSize, 4);
        EncodingUtils.writeUInt(baos, dex.dexChecksum, 4);
        EncodingUtils.writeUInt(baos, dex.numMethodIds, 4);

        // Write dex key
        baos.write(dexKeyBytes);
    }

    /**
     * The get-by-key step for a single context element: the element itself when its key equals key
     * (null-safe), otherwise null.
     */
    public static Element filterIfKeyMatches(Element e, ContextKey key) {
        return objectsEqual(e.getKey(), key) ? e : null;
    }

    /**
     * Writes a method bitmap with one plane of numMethodIds bits for each of flags 2 and 4 present
     * in methodFlags, in that order, rounded up to whole bytes. With methodFlags 6 and 10 methods,
     * that is 2 planes, 20 bits, 3 bytes. With only flag 4, the startup bits fill plane 0.
     */
    public static void writeClassFlags(ByteArrayOutputStream baos, int methodFlags,
                                       DexProfile dex) throws IOException {
        int methodCnt = dex.numMethodIds;
        // Bit 1 is cleared because hot methods are stored as an index list by writeHotClassDeltas,
        // not as a plane. Only bits 2 and 4 count toward the number of planes.
        int numFlags = methodFlags & ~1;
        int byteCount = (Integer.bitCount(numFlags) * methodCnt + 7) & ~7;
        int byteLen = byteCount / 8;
        byte[] buffer = new byte[byteLen];

        for (Object item : dex.methods.entrySet()) {
            Map.Entry method = (Map.Entry) item;
            int methodIndex = (Integer) method.getKey();
            int flags = (Integer) method.getValue();
            // bitPower is the rank of the current flag among the selected flags, so each flag
            // always maps to the same plane for every method of the dex.
            int bitPower = 0;
            for (int bitFlag = 1; bitFlag <= 4; bitFlag <<= 1) {
                if (bitFlag == 1) {
                    continue;
                }
                if ((bitFlag & methodFlags) != 0) {
                    // A bit is set only when the method carries this flag. bitPower still advances
                    // for every selected flag, so the plane positions do not depend on the method.
                    if ((bitFlag & flags) == bitFlag) {
                        int index = bitPower * methodCnt + methodIndex;
                        int byteOffset = index / 8;
                        int bitOffset = index % 8;
                        buffer[byteOffset] |= (1 << bitOffset);
                    }
                    bitPower++;
                }
            }
        }
        baos.write(buffer);
    }

    /**
     * Reports one step of a legacy-data migration to the diagnostics log, as
     * "MIGRATION|store=REFERENCE|OK|records=12". A failing log is ignored, so reporting never
     * stops the migration.
     */
    public static void reportMigration(Consumer log, String store, String outcome) {
        try {
            log.accept("MIGRATION|store=" + store + "|" + outcome);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Where a migrated legacy file is moved aside: the first free name of ".migrated",
     * ".migrated-1", ".migrated-2" and so on, beside the file.
     */
    public static File legacyArchiveFile(File legacyFile) {
        File target = new File(legacyFile.getParentFile(), legacyFile.getName() + ".migrated");
        for (int suffix = 1; target.exists(); suffix++) {
            // The counter stops at Integer.MAX_VALUE and throws there, instead of wrapping to
            // negative suffixes.
            if (suffix == Integer.MAX_VALUE) {
                throw new IllegalStateException("No legacy archive filename is available.");
            }
            target = new File(legacyFile.getParentFile(), legacyFile.getName() + ".migrated-" + suffix);
        }
        return target;
    }

    /** Both callsigns the same once trimmed and upper-cased; "" equals only "". */
    public static boolean sameCall(String a, String b) {
        return normalizeUpper(a).equals(normalizeUpper(b));
    }

    /**
     * Same exact comparison as sameCall, with no portable-prefix handling. callsignsMatch is the
     * looser form that also compares base calls.
     */
    public static boolean sameCallsign(String a, String b) {
        return sameCall(a, b);
    }

    /**
     * Same exact comparison as sameCall.
     */
    public static boolean callsignMatches(String a, String b) {
        return sameCall(a, b);
    }

    /** A callsign trimmed and upper-cased, "" for null. */
    public static String normalizeCall(String value) {
        return normalizeUpper(value);
    }

    /**
     * Same normalization as normalizeCall: trimmed, upper-cased with Locale.US, and "" for null.
     */
    public static String normalizeCallsign(String value) {
        return normalizeUpper(value);
    }

    /** One ADIF field of a record by name, trimmed; "" when absent. */
    public static String field(String key, Map values) {
        // A null map is treated as empty. Any value type is turned into text with toString before
        // trimming. Unlike getTrimmedField, the key is used exactly as given and is not
        // upper-cased.
        Object value = values == null ? null : values.get(key);
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Null-safe list equality: two nulls are equal, one null is not equal to a list, and otherwise
     * elements are compared pairwise with equals in order.
     */
    public static boolean areEqual(List first, List second) {
        return Objects.equals(first, second);
    }

    /** The RF power label for a percentage; see describeTxPower. */
    public static String formatPercent(int percent, boolean awaitingReadback) {
        return describeTxPower(percent, awaitingReadback);
    }

    /** The set itself, or the shared EMPTY when it has no elements; see normalizeEmptyable. */
    public static EmptyableSet nonEmptyOrDefault(EmptyableSet set) {
        return normalizeEmptyable(set);
    }

    /** The index of a column the query must return; a missing column throws, as with getColumnIndexOrThrow. */
    public static final int columnIndex(SqlStatement statement, String name) {
        return getColumnIndexOrThrow(statement, name);
    }

    /**
     * Resolves the column through AdifLotwUtils.columnIndexOf. A negative index means the column
     * is absent, and the message then lists every column the statement returns, to show what the
     * query actually produced.
     */
    public static final int getColumnIndexOrThrow(SqlStatement statement, String name) {
        int index = AdifLotwUtils.columnIndexOf(statement, name);
        if (index >= 0) {
            return index;
        }
        int columnCount = statement.getColumnCount();
        ArrayList columnNames = new ArrayList<>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            columnNames.add(statement.getColumnName(i));
        }
        String names = CollectionsUtil.joinToString(columnNames, null, null, null, null, 63);
        throw new IllegalArgumentException("Column '" + name
                + "' does not exist. Available columns: [" + names + "]");
    }

    /**
     * Writes each method that has flag 1 as a 2-byte delta from the previous such index, followed
     * by a 2-byte zero that readProfileEntries reads as an empty inline-cache count. Each entry is
     * therefore 4 bytes. dex.methods is a TreeMap, so indexes ascend and the deltas are never
     * negative: hot methods 5 and 9 give 5, 0, 4, 0.
     */
    public static void writeHotClassDeltas(ByteArrayOutputStream baos, DexProfile dex) throws IOException {
        int lastDelta = 0;
        for (Object item : dex.methods.entrySet()) {
            Map.Entry method = (Map.Entry) item;
            int methodIndex = (Integer) method.getKey();
            int methodFlags = (Integer) method.getValue();
            if ((methodFlags & 1) == 0) {
                continue;
            }

            // Write hot methods
            EncodingUtils.writeUInt16(baos, methodIndex - lastDelta);
            EncodingUtils.writeUInt16(baos, 0);
            lastDelta = methodIndex;
        }
    }

    public static boolean isQuickCheckOk(LocalCacheDatabase db) {
        try {
            // SQLite's quick_check returns a single row "ok" for a healthy database and rows
            // describing problems otherwise. The first row is compared case-insensitively, and the
            // cursor is closed by try-with-resources.
            try (Cursor cursor = db.getOpenHelper().getWritableDatabase().query("PRAGMA quick_check")) {
                return cursor.moveToFirst() && "ok".equalsIgnoreCase(cursor.getString(0));
            }
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Normalizes the value and applies the same 16-character limit as hasCallsignShape, which
     * makes the final decision.
     */
    public static boolean isPlausibleCallsign(String callsign) {
        String value = normalizeUpper(callsign);
        return value.length() <= 16 && hasCallsignShape(value);
    }

    /**
     * Accepts 3 to 16 characters of A-Z and 0-9, in up to three slash-separated parts, where at
     * least one part has both a letter and a digit. "k1abc/p" passes through its "K1ABC" part.
     * "ABC/P" fails because no part has a digit. "W1/" fails the pattern.
     */
    public static boolean hasCallsignShape(String value) {
        value = normalizeUpper(value);
        if (value.length() < 3 || value.length() > 16 || !value.matches("[A-Z0-9]+(?:/[A-Z0-9]+){0,2}")) {
            return false;
        }
        // Checking part by part lets a prefixed or suffixed call through as long as some part
        // looks like a base callsign.
        for (String part : value.split("/")) {
            boolean hasLetter = false;
            boolean hasDigit = false;
            for (int index = 0; index < part.length(); index++) {
                char character = part.charAt(index);
                hasLetter |= character >= 'A' && character <= 'Z';
                hasDigit |= character >= '0' && character <= '9';
            }
            if (hasLetter && hasDigit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the reference text of each entry in refs whose program equals program, skips null
     * entries, and joins the results with ", ". A null list or no match gives "".
     * buildActivityRefs also uses the empty result as a test for whether a program already has
     * references.
     */
    public static String joinProgramRefs(ProgramId program, List refs) {
        ArrayList selected = new ArrayList<>();
        if (refs != null) {
            for (ActivityReference ref : (List<ActivityReference>) refs) {
                if (ref != null && program.equals(ref.program)) selected.add(ref.reference);
            }
        }
        return String.join(", ", selected);
    }

    public static String buildPairKey(ActivationReference row) {
        // Joins the program code and the reference with the unit-separator control character,
        // which is not expected inside either part, so different pairs cannot produce the same
        // key.
        return new StringBuilder(row.program.code).append('\u001f').append(row.reference).toString();
    }

    /**
     * Removing key from a single-element context: EmptyContext.instance when the element's key
     * matches, otherwise the element unchanged.
     */
    public static Composable filterOrEmpty(Element element, ContextKey key) {
        return objectsEqual(element.getKey(), key) ? (Composable) EmptyContext.instance : element;
    }

    /**
     * The slot end is the start of the next slot plus the transmission length, minus beforeMs
     * (negative values count as 0). With slotStart 0, periodMs 15000, txLengthMs 12000 and
     * beforeMs 500, the result is 26500.
     */
    public static long computeSlotEnd(long slotStart, long beforeMs, FtMode mode) {
        long ideal = slotStart + mode.periodMs;
        long slotEnd = mode.txLengthMs() + ideal - Math.max(0L, beforeMs);
        return slotEnd;
    }

    /**
     * Returns the first slot start strictly after ref whose slot index has the target parity.
     * floorDiv keeps slot indexes correct for negative times. With periodMs 15000 and ref 30000,
     * slot 2 starts at 30000, so the search moves to slot 3 at 45000 (odd). For EVEN it continues
     * to 60000.
     */
    public static long nextSlotWithParity(FtMode mode, OperatorId target, long ref) {
        long slotLen = mode.periodMs;
        long slotId = Math.floorDiv(ref, slotLen);
        long slotStart = slotId * slotLen;
        // slotStart is the floor of ref, so it never exceeds ref. The result is therefore always a
        // later slot, even when ref falls exactly on a slot boundary.
        if (slotStart <= ref) {
            slotId += 1;
            slotStart += slotLen;
        }
        // At most one more step is needed, because consecutive slot indexes alternate parity.
        while (parityOf(slotId) != target) {
            slotId += 1;
            slotStart += slotLen;
        }
        return slotStart;
    }

    /**
     * Locale.US keeps upper-casing the same on every device locale. In a Turkish locale, for
     * example, "i" would otherwise become a dotted capital and stop matching.
     */
    public static String normalizeUpper(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * Swallows RuntimeException and LinkageError from action. Any other Error still propagates.
     */
    public static void runQuietly(Runnable action) {
        try { action.run(); } catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Accepts MHz or Hz text and returns Hz. Text with no decimal point is read as an integer:
     * 10500 or less is taken as MHz ("14" becomes 14,000,000) and anything larger as Hz
     * ("14074000" stays). Text with '.' or the locale's decimal separator is read as MHz and
     * rounded: "14.074" becomes 14,074,000. The result must fall between 100 kHz and 10.5 GHz, and
     * problems are reported through RemoteDataLoader.throwIllegalMessage.
     */
    public static long parseFrequencyHz(String raw) {
        String value;
        if (raw != null) {
            int end = raw.length();
            int start;
            int codePoint;
            // Strips Unicode whitespace from both ends.
            for (start = 0; start < end; start += Character.charCount(codePoint)) {
                codePoint = raw.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
            }
            int previous;
            // Trailing whitespace is stepped back with codePointBefore, so a supplementary
            // character at the end is handled as one unit and never split.
            for (; end > start; end -= Character.charCount(previous)) {
                previous = Character.codePointBefore(raw, end);
                if (!Character.isWhitespace(previous)) {
                    break;
                }
            }
            value = raw.substring(start, end);
        } else {
            value = "";
        }
        if (value.isEmpty()) {
            RemoteDataLoader.throwIllegalMessage("Enter a frequency");
            return 0L;
        }
        long frequency;
        try {
            char separator = DecimalFormatSymbols.getInstance(Locale.getDefault(Locale.Category.FORMAT))
                    .getDecimalSeparator();
            if (value.indexOf('.') < 0 && value.indexOf(separator) < 0) {
                frequency = Clock.parseLongValue(value);
                // The 10500 cutoff makes "10500" mean 10.5 GHz. "10501" is then read as Hz and
                // fails the 100 kHz lower bound.
                if (frequency <= 10_500L) frequency *= 1_000_000L;
            } else {
                frequency = Math.round(Clock.parseDoubleValue(value) * 1_000_000.0);
            }
        } catch (NumberFormatException error) {
            RemoteDataLoader.throwIllegalMessage("Enter MHz, such as 14.074, or frequency in Hz");
            return 0L;
        }
        // Both bounds are inclusive: 100000 Hz and 10500000000 Hz are accepted.
        if (frequency >= 100_000L && frequency <= 10_500_000_000L) {
            return frequency;
        }
        RemoteDataLoader.throwIllegalMessage("Frequency must be between 0.1 and 10500 MHz");
        return 0L;
    }

    /**
     * The first pass scans <NAME:LENGTH[:TYPE]>value descriptors into EntryStore records. <EOH>
     * discards header fields, <EOR> closes a record, and structural problems become per-record
     * errors. The second pass validates each record into a QsoRecord2 and tallies records,
     * accepted, duplicate and rejected counts, with up to 8 sample rejections, in a
     * WaterfallBuffer. Import-wide limits are 16 MiB of text, 25,000 records and 256 fields per
     * record, and a batch ID is required.
     */
    public static WaterfallBuffer parseAdifLog(long nowMs, String rawText, String importBatchId) {
        String text = rawText == null ? "" : rawText;
        // The limit counts UTF-16 chars of the decoded text, not file bytes.
        if (text.length() > 16_777_216) {
            RemoteDataLoader.throwIllegalMessage("ADIF import exceeds 16 MiB.");
            return null;
        }
        // The batch ID seeds the generated session and record IDs, so importing the same text with
        // the same batch ID reproduces them.
        String batchId = trimUpper(importBatchId);
        if (batchId.isEmpty()) {
            RemoteDataLoader.throwIllegalMessage("Import batch ID is required.");
            return null;
        }
        ArrayList records = new ArrayList<>();
        // Record numbers are 1-based and count only records actually kept, so the header and empty
        // <EOR> tags do not use up numbers.
        EntryStore current = new EntryStore(1);
        int cursor = 0;
        while (cursor < text.length()) {
            // Text outside descriptors, such as a free-text preamble or line breaks between
            // fields, is skipped by jumping to the next '<'.
            int start = text.indexOf('<', cursor);
            if (start < 0) break;
            int descriptorStart = start + 1;
            int end = text.indexOf('>', descriptorStart);
            // An unclosed '<' at the end is an error only if a record is in progress or non-blank
            // text follows it. Scanning stops either way.
            if (end < 0) {
                if (!current.fields.isEmpty() || !text.substring(start).trim().isEmpty()) {
                    addAdifRecordError(current, "Field descriptor is missing its closing bracket.");
                }
                break;
            }
            // Descriptors longer than 256 characters are recorded as an error and skipped as a
            // whole, up to their '>'.
            if (end - start - 1 > 256) {
                addAdifRecordError(current, "Field descriptor exceeds 256 characters.");
            } else {
                String descriptorText = text.substring(descriptorStart, end).trim();
                String upper = descriptorText.toUpperCase(Locale.US);
                // Fields gathered before <EOH> belong to the header and are dropped. Record
                // numbering restarts at 1.
                if ("EOH".equals(upper)) {
                    current = new EntryStore(1);
                } else if ("EOR".equals(upper)) {
                    // An <EOR> with no fields and no errors, such as a doubled tag, is ignored
                    // rather than counted as a record.
                    if (!current.fields.isEmpty() || !current.errors.isEmpty()) {
                        if (records.size() >= 25_000) {
                            RemoteDataLoader.throwIllegalMessage("ADIF import exceeds 25,000 records.");
                            return null;
                        }
                        records.add(current);
                        current = new EntryStore(records.size() + 1);
                    }
                } else {
                    // The limit of 3 keeps any type indicator unsplit in parts[2]. "QSO_DATE:8:D"
                    // gives ["QSO_DATE", "8", "D"], and "CALL:5" gives two parts.
                    String[] parts = descriptorText.split(":", 3);
                    // Only an all-digit length is accepted. "CALL", "CALL:" and "CALL:-1" all fall
                    // through to the malformed-descriptor error below.
                    if (parts.length >= 2 && parts[1].matches("\\d+")) {
                        int length;
                        try {
                            // Digits that overflow an int, such as "99999999999", fail to parse
                            // and only this record is marked.
                            length = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException error) {
                            addAdifRecordError(current, "Field length is outside the supported range.");
                            cursor = end + 1;
                            continue;
                        }
                        int valueStart = end + 1;
                        // The comparison is written as valueStart > length - length' so that
                        // valueStart + length cannot overflow. A truncated value ends the scan,
                        // because the text after it cannot be realigned.
                        if (valueStart > text.length() - length) {
                            addAdifRecordError(current, "Field " + trimUpper(parts[0]) + " is truncated (declared length " + length + ").");
                            break;
                        }
                        String key = trimUpper(parts[0]);
                        // Empty and repeated names mark the record as rejected, but the cursor
                        // still skips the value, so parsing continues at the next tag. For a
                        // repeated name, the first value stays in the map.
                        if (key.isEmpty()) {
                            addAdifRecordError(current, "Field name is empty.");
                        } else if (current.fields.containsKey(key)) {
                            addAdifRecordError(current, "Field " + key + " occurs more than once.");
                        } else {
                            // A 257th distinct field aborts the whole import, not just this
                            // record.
                            if (current.fields.size() >= 256) {
                                RemoteDataLoader.throwIllegalMessage("ADIF record exceeds 256 fields.");
                                return null;
                            }
                            // The value is taken by the declared character count and then trimmed,
                            // so "<CALL:5>K1ABC" stores "K1ABC".
                            current.fields.put(key, text.substring(valueStart, valueStart + length).trim());
                        }
                        // The cursor jumps past the value, so a '<' inside a value is never read
                        // as a tag.
                        cursor = valueStart + length;
                        continue;
                    }
                    addAdifRecordError(current, "Malformed field descriptor <" + descriptorText + ">.");
                }
            }
            cursor = end + 1;
        }
        // Fields left over with no closing <EOR> still form a record, and it carries an error so
        // it is counted as rejected.
        if (!current.fields.isEmpty() || !current.errors.isEmpty()) {
            addAdifRecordError(current, "Record is missing <EOR>.");
            if (records.size() >= 25_000) {
                RemoteDataLoader.throwIllegalMessage("ADIF import exceeds 25,000 records.");
                return null;
            }
            records.add(current);
        }
        ArrayList qsos = new ArrayList<>();
        ArrayList samples = new ArrayList<>();
        Set seen = new LinkedHashSet<>();
        int accepted = 0;
        int duplicates = 0;
        int rejected = 0;
        for (Object item : records) {
            EntryStore record = (EntryStore) item;
            ArrayList errors = record.errors;
            int recordNumber = record.recordNumber;
            // Records with parse errors are rejected with their messages joined by spaces.
            // Counting continues after the first 8 samples, but no more samples are kept.
            if (!errors.isEmpty()) {
                rejected++;
                ValidationMessage rejection = new ValidationMessage(recordNumber, String.join(" ", record.errors));
                if (samples.size() < 8) samples.add(rejection);
                continue;
            }
            ArrayList errors2 = new ArrayList<>();
            LinkedHashMap values = record.fields;
            // The zero-based position feeds the generated record ID, so two otherwise identical
            // rows in one file still get different IDs.
            int recordIndex = recordNumber - 1;
            String call = getTrimmedField("CALL", values);
            String operator = firstNonEmpty(values, "STATION_CALLSIGN", "OPERATOR");
            if (call.isEmpty()) errors2.add("CALL is required.");
            if (operator.isEmpty()) errors2.add("STATION_CALLSIGN or OPERATOR is required.");
            String dateOn = getTrimmedField("QSO_DATE", values);
            // TIME_ON in HHMM form is padded to HHMMSS: "1230" becomes "123000". A start that
            // resolves to 0 or less counts as invalid.
            String timeOn = trimUpper(getTrimmedField("TIME_ON", values));
            if (timeOn.matches("\\d{4}")) timeOn = timeOn.concat("00");
            long startMs = DateUtils.resolveTimestamp(0L, "", dateOn, timeOn);
            boolean startValid = startMs > 0L;
            if (!startValid) errors2.add("QSO_DATE and TIME_ON must contain valid UTC values.");
            String rawFreq = getTrimmedField("FREQ", values);
            long frequencyHz = 0L;
            // FREQ is converted to Hz as in parseFreqFromMap. Any failure leaves 0, which is
            // reported below only when FREQ was actually present.
            try { frequencyHz = new java.math.BigDecimal(rawFreq.trim()).movePointRight(6).longValueExact(); }
            catch (RuntimeException ignored) { /* frequencyHz remains 0 and is reported below. */ }
            String rawBand = getTrimmedField("BAND", values);
            // A usable BAND is 1 to 16 letters, digits or dots, such as "20M" or "70CM". This is a
            // syntax check only.
            boolean bandPresent = rawBand.matches("(?i)[0-9A-Z.]{1,16}");
            if (!getTrimmedField("FREQ", values).isEmpty() && frequencyHz <= 0L) errors2.add("FREQ is invalid.");
            if (!rawBand.isEmpty() && !bandPresent) errors2.add("BAND is invalid.");
            // A record needs a positive frequency or a syntactically valid band. Either one alone
            // is enough.
            if (frequencyHz <= 0L && !bandPresent) errors2.add("FREQ or a valid BAND is required.");
            // When the frequency falls in a known band, a BAND naming a different band is
            // rejected, and the comparison ignores case.
            Band parserBand = Band.fromFrequencyHz(frequencyHz);
            if (parserBand != null && !rawBand.isEmpty()
                    && !rawBand.equalsIgnoreCase(parserBand.name)) errors2.add("BAND conflicts with FREQ.");
            AdifMode importedMode;
            try {
                // MODE is preferred, with APP_LOTW_MODE as a fallback. An AdifMode the constructor
                // refuses becomes an error, and mode then stays null.
                String modeText = firstNonEmpty(values, "MODE", "APP_LOTW_MODE");
                String submodeText = getTrimmedField("SUBMODE", values);
                importedMode = new AdifMode(1, modeText, submodeText);
            } catch (IllegalArgumentException error) {
                errors2.add("MODE or SUBMODE is invalid.");
                importedMode = null;
            }
            RadioMode other = RadioMode.OTHER;
            RadioMode mode;
            // A valid mode/submode pair that RadioMode cannot resolve maps to OTHER, so unusual
            // modes are still imported rather than rejected.
            if (importedMode == null) {
                mode = null;
            } else {
                mode = RadioMode.resolve(importedMode.mode, importedMode.submode);
                if (mode == null) mode = other;
            }
            String grid = getTrimmedField("GRIDSQUARE", values);
            String myGrid = getTrimmedField("MY_GRIDSQUARE", values);
            if (!grid.isEmpty() && !ActivationUtils.isValidGridLocator(grid)) errors2.add("GRIDSQUARE must be a valid 2-, 4-, 6-, or 8-character Maidenhead grid.");
            if (!myGrid.isEmpty() && !ActivationUtils.isValidGridLocator(myGrid)) errors2.add("MY_GRIDSQUARE must be a valid 2-, 4-, 6-, or 8-character Maidenhead grid.");
            String dateOff = getTrimmedField("QSO_DATE_OFF", values);
            String timeOff = getTrimmedField("TIME_OFF", values);
            // A missing QSO_DATE_OFF falls back to QSO_DATE, and a missing TIME_OFF falls back to
            // TIME_ON, before the end is resolved.
            String endDate = dateOff.isEmpty() ? dateOn : dateOff;
            String timeOffNormalized = trimUpper(timeOff.isEmpty() ? getTrimmedField("TIME_ON", values) : timeOff);
            if (timeOffNormalized.matches("\\d{4}")) timeOffNormalized = timeOffNormalized.concat("00");
            long endMs = DateUtils.resolveTimestamp(0L, "", endDate, timeOffNormalized);
            // The end is accepted when both off fields are absent or the end resolves. When only
            // TIME_OFF is given and the end comes before the start, the contact crossed midnight
            // and one day is added: on at 2359 and off at 0001 ends the next day. An end earlier
            // than the start in any other case is an error.
            if (dateOff.isEmpty() && timeOff.isEmpty() || endMs > 0L) {
                if (dateOff.isEmpty() && !timeOff.isEmpty()
                        && startValid && endMs > 0L && endMs < startMs) endMs += 86_400_000L;
                else if (startValid && endMs > 0L && endMs < startMs) errors2.add("QSO end time precedes its start time.");
            } else errors2.add("QSO_DATE_OFF and TIME_OFF must contain valid UTC values.");
            QsoRecord2 qso = null;
            if (errors2.isEmpty()) {
                // With no usable end, the QSO is treated as having zero length at its start.
                if (endMs <= 0L) endMs = startMs;
                // The station POTA reference comes from MY_POTA_REF, or from MY_SIG_INFO only when
                // MY_SIG is POTA. Otherwise the lookup uses the key "__MISSING__", which yields ""
                // unless the record has a field of that name.
                String myPota = firstNonEmpty(values, "MY_POTA_REF",
                        "POTA".equalsIgnoreCase(getTrimmedField("MY_SIG", values)) ? "MY_SIG_INFO" : "__MISSING__");
                String mySota = getTrimmedField("MY_SOTA_REF", values);
                String rawKind = getTrimmedField("APP_BELLETO_ACTIVITY_KIND", values);
                String sessionFallback = "NORMAL";
                // The kind may be empty or NORMAL, POTA or SOTA, in any case. Any other value
                // rejects the record.
                if (!rawKind.isEmpty() && !"NORMAL".equalsIgnoreCase(rawKind) && !"POTA".equalsIgnoreCase(rawKind)
                        && !"SOTA".equalsIgnoreCase(rawKind)) {
                    errors2.add("APP_BELLETO_ACTIVITY_KIND must be NORMAL, POTA, or SOTA.");
                } else {
                    MessageMode messageMode = MessageMode.parse(rawKind);
                    // A NORMAL kind is raised to POTA when a station POTA reference exists, or
                    // else to SOTA when MY_SOTA_REF does, so plain ADIF from other loggers still
                    // keeps its activation.
                    if (messageMode == MessageMode.NORMAL) {
                        if (!myPota.isEmpty()) messageMode = MessageMode.POTA;
                        else if (!mySota.isEmpty()) messageMode = MessageMode.SOTA;
                    }
                    // mySota now holds the station reference text for the chosen kind: the POTA
                    // reference, the SOTA reference, or "" for NORMAL. It is recomputed below once
                    // the primary program is known.
                    mySota = messageMode == MessageMode.POTA ? myPota
                            : messageMode == MessageMode.SOTA ? mySota : "";
                    // Direction 1 marks station references and 2 marks contacted-station
                    // references, the same codes that buildActivityRefs uses.
                    List myRefs = ActivationUtils.decodeReferences(1,
                            getTrimmedField("APP_BELLETO_MY_ACTIVITY_REFS", values));
                    List theirRefs = ActivationUtils.decodeReferences(2,
                            getTrimmedField("APP_BELLETO_THEIR_ACTIVITY_REFS", values));
                    // Explicit APP_BELLETO reference lists win; otherwise references are built from
                    // the per-program and SIG fields.
                    if (myRefs.isEmpty()) myRefs = buildActivityRefs(values, true);
                    if (theirRefs.isEmpty()) theirRefs = buildActivityRefs(values, false);
                    String rawPrimary = getTrimmedField("APP_BELLETO_PRIMARY_PROGRAM_ID", values);
                    ProgramId parsedPrimary = null;
                    try { parsedPrimary = ProgramId.of(rawPrimary); }
                    catch (IllegalArgumentException ignored) { }
                    // Primary program precedence: a parsable APP_BELLETO_PRIMARY_PROGRAM_ID, then
                    // the kind's program, then the program of the first station reference.
                    ProgramId primary = parsedPrimary != null ? parsedPrimary : messageMode.program;
                    if (primary == null && !myRefs.isEmpty()) primary = ((ActivityReference) myRefs.get(0)).program;
                    // The station reference text is rebuilt from myRefs for the primary program.
                    // If nothing matches, the record is rejected with an error that names the
                    // program's display name, or its code when the program is unknown.
                    if (primary != null) mySota = joinProgramRefs(primary, myRefs);
                    if (primary != null && mySota.isEmpty()) {
                        ActivityMode program = ActivationPrograms.findByKey(primary);
                        errors2.add((program == null ? primary.code : program.displayName)
                                .concat(" record is missing its station activity reference."));
                    } else {
                        String sessionId = getTrimmedField("APP_BELLETO_ACTIVITY_SESSION_ID", values);
                        // Non-activation records all share the session "NORMAL". An explicit
                        // session ID is only honoured when there is a primary program.
                        if (primary == null) sessionId = "NORMAL";
                        else if (sessionId.isEmpty()) {
                            // A missing session ID is derived as a name-based UUID of batch,
                            // program, operator, station references and compact start date. QSOs
                            // from one activation day in one batch therefore share a session, and
                            // re-imports reproduce it.
                            String lifecycleDate = DateUtils.format(DateUtils.compactDateFormatter, startMs);
                            sessionId = "ADIF-" + UUID.nameUUIDFromBytes((batchId + "|" + primary.code
                                    + "|" + operator + "|" + mySota + "|" + lifecycleDate).getBytes(StandardCharsets.UTF_8));
                        }
                        String recordId = getTrimmedField("APP_BELLETO_RECORD_ID", values);
                        // A missing record ID is derived from the batch, the record index and the
                        // contact's core facts, so it is stable across re-imports of the same text
                        // under the same batch ID.
                        if (recordId.isEmpty()) recordId = UUID.nameUUIDFromBytes((batchId + "|" + recordIndex
                                + "|" + call + "|" + startMs + "|" + frequencyHz + "|"
                                + (primary == null ? "NORMAL" : primary.code) + "|" + mySota)
                                .getBytes(StandardCharsets.UTF_8)).toString();
                        String theirPota = firstNonEmpty(values, "POTA_REF",
                                "POTA".equalsIgnoreCase(getTrimmedField("SIG", values)) ? "SIG_INFO" : "__MISSING__");
                        String theirSota = getTrimmedField("SOTA_REF", values);
                        boolean commentHasRef;
                        // The station reference is looked for in COMMENT case-insensitively.
                        // potaReviewed is later set from this only for POTA-kind records.
                        if (!mySota.isEmpty()) {
                            String comment = getTrimmedField("COMMENT", values);
                            commentHasRef = comment.toUpperCase(Locale.US).contains(mySota.toUpperCase(Locale.US));
                        } else {
                            commentHasRef = false;
                        }
                        String rstSent = getTrimmedField("RST_SENT", values);
                        String rstReceived = getTrimmedField("RST_RCVD", values);
                        boolean noTheirPota = theirPota.isEmpty();
                        boolean noTheirSota = theirSota.isEmpty();
                        String myLocation = firstNonEmpty(values, "APP_BELLETO_MY_POTA_LOCATION", "MY_STATE");
                        String theirLocation = getTrimmedField("APP_BELLETO_THEIR_POTA_LOCATION", values);
                        // The internal QSO ID is random on each run, unlike the deterministic
                        // record ID above.
                        String qsoId = UUID.randomUUID().toString();
                        ProgramId kindProgram = messageMode == null ? null : messageMode.program;
                        AdifMode storedMode = mode == other ? new AdifMode(1, "UNKNOWN", "") : AdifMode.fromRadioMode(mode);
                        String normalizedId = QsoRecord2.lowerTrimmed(qsoId);
                        String normalizedCall = QsoRecord2.upperTrimmed(call);
                        // The end time is never earlier than the start time.
                        long endTime = Math.max(startMs, endMs > 0L ? endMs : startMs);
                        if (mode == null) {
                            RemoteDataLoader.throwIllegalMessage("QSO mode is required.");
                            return null;
                        }
                        String emptyBand = QsoRecord2.upperTrimmed("");
                        Band fallbackBand = Band.fromName(emptyBand);
                        String bandForDuplicateContext = fallbackBand == null ? emptyBand : fallbackBand.name;
                        String theirGrid = QsoRecord2.upperTrimmed(grid);
                        String ownGrid = QsoRecord2.upperTrimmed(myGrid);
                        String sent = QsoRecord2.upperTrimmed(rstSent);
                        String received = QsoRecord2.upperTrimmed(rstReceived);
                        // The QsoRecord2 slots that ADIF import has no source for are filled with
                        // normalized empty strings.
                        String firstBlank = QsoRecord2.upperTrimmed("");
                        String secondBlank = QsoRecord2.upperTrimmed("");
                        String thirdBlank = QsoRecord2.upperTrimmed("");
                        String fourthBlank = QsoRecord2.upperTrimmed("");
                        String station = QsoRecord2.upperTrimmed(operator);
                        if (kindProgram != null) sessionFallback = sessionId;
                        QsoRecord2.upperTrimmed(sessionFallback);
                        String stationRefs = kindProgram == null ? "" : OperatorUtils.normalizeCallsigns(mySota);
                        String myPotaLocation = ProgramId.POTA.equals(kindProgram)
                                ? EncodingUtils.normalizeLocation(myLocation) : "";
                        String theirPotaRefs = OperatorUtils.normalizeCallsigns(theirPota);
                        String theirPotaLocation = EncodingUtils.normalizeLocation(theirLocation);
                        String theirSotaRefs = QsoRecord2.upperTrimmed(theirSota);
                        // A contacted-station POTA or SOTA flag is set when the raw field had text
                        // or its normalized form is non-empty.
                        boolean hasTheirPota = !noTheirPota || !theirPotaRefs.isEmpty();
                        boolean hasTheirSota = !noTheirSota || !theirSotaRefs.isEmpty();
                        List stationReferences;
                        if (kindProgram == null) {
                            stationReferences = Collections.EMPTY_LIST;
                        } else {
                            ArrayList built = new ArrayList<>();
                            stationReferences = built;
                            int position = 0;
                            // Station references are numbered 0, 1, 2 in text order under the
                            // record's kind program. Contact references list POTA first and then
                            // SOTA, with one position counter running across both lists.
                            for (Object part : OperatorUtils.splitReferences(stationRefs)) {
                                built.add(new QsoActivityReference(1, kindProgram, (String) part, "", myPotaLocation, position));
                                position++;
                            }
                        }
                        QsoRecord2.normalizeReferences(1, stationReferences);
                        ArrayList contactReferences = new ArrayList<>();
                        int position = 0;
                        for (Object part : OperatorUtils.splitReferences(theirPotaRefs)) {
                            contactReferences.add(new QsoActivityReference(2, ProgramId.POTA, (String) part, "", theirPotaLocation, position));
                            position++;
                        }
                        for (Object part : OperatorUtils.splitReferences(theirSotaRefs)) {
                            contactReferences.add(new QsoActivityReference(2, ProgramId.SOTA, (String) part, "", "", position));
                            position++;
                        }
                        QsoRecord2.normalizeReferences(2, contactReferences);
                        ProgramId pota = ProgramId.POTA;
                        // The stored kind follows the primary program. A primary program other
                        // than POTA or SOTA is stored as NORMAL.
                        boolean potaReviewed = pota.equals(kindProgram) && commentHasRef;
                        MessageMode primaryKind = pota.equals(primary) ? MessageMode.POTA
                                : ProgramId.SOTA.equals(primary) ? MessageMode.SOTA : MessageMode.NORMAL;
                        String primaryRefs = QsoRecord2.joinProgramReferences(primary, myRefs);
                        String theirPotaJoined = QsoRecord2.joinProgramReferences(pota, theirRefs);
                        String theirSotaJoined = QsoRecord2.joinProgramReferences(ProgramId.SOTA, theirRefs);
                        qso = new QsoRecord2(normalizedId, normalizedCall, startMs, endTime, mode, frequencyHz,
                                theirGrid, sent, received, station, primaryKind, primary, sessionId,
                                primaryRefs, theirPotaJoined, theirSotaJoined, hasTheirPota, hasTheirSota,
                                myPotaLocation, theirPotaLocation, ownGrid, potaReviewed, myRefs, theirRefs,
                                firstBlank, thirdBlank, fourthBlank, 0L, 1)
                                .withAdifMode(storedMode, bandForDuplicateContext).withContactCounty(secondBlank)
                                .withContactDetails(getTrimmedField("STATE", values), getTrimmedField("COUNTRY", values),
                                        getTrimmedField("DXCC", values), getTrimmedField("CNTY", values))
                                .withRecordId(recordId).withAdifMode(importedMode, rawBand);
                        // AdifParser.validate adds further checks against nowMs on the finished
                        // QsoRecord2. Any message it returns discards the record.
                        errors2.addAll(AdifParser.validate(qso, nowMs));
                        if (!errors2.isEmpty()) qso = null;
                    }
                }
            }
            if (qso == null) {
                rejected++;
                ValidationMessage rejection = new ValidationMessage(recordNumber, errors2.isEmpty() ? "Record is unsupported." : String.join(" ", errors2));
                if (samples.size() < 8) samples.add(rejection);
            } else {
                accepted++;
                // Duplicates count as accepted but are not added. Two records are duplicates when
                // OperatorUtils.qsoKey matches within this import, so qsos holds accepted minus
                // duplicates entries.
                if (!seen.add(OperatorUtils.qsoKey(qso))) duplicates++;
                else qsos.add(qso);
            }
        }
        // The record total counts every kept record, so it equals accepted plus rejected.
        return new WaterfallBuffer(qsos, records.size(), accepted, duplicates, rejected, samples);
    }

    /**
     * Builds the power label. Values from 0 to 100 are accepted: (0, true) gives "TX power target
     * 0% (radio minimum) · awaiting CAT readback". Anything outside that range is reported through
     * throwIllegalMessage.
     */
    public static String describeTxPower(int percent, boolean awaitingReadback) {
        if (percent >= 0 && percent <= 100) {
            return "TX power target " + percent + "%"
                    + (percent == 0 ? " (radio minimum)" : "")
                    + (awaitingReadback ? " \u00b7 awaiting CAT readback" : "");
        }
        RemoteDataLoader.throwIllegalMessage("RF power percentage must be 0\u2013100.");
        return null;
    }

    /** The coroutine context made of context with job added (job replaces any job already in it). */
    public static Composable combine(Composable context, BoolBase job) {
        return context.plus(job);
    }

    public static Composable filterOrSelf(Element element, Composable context) {
        // Adding an element to the empty context yields just the element. Otherwise the context is
        // folded, starting from element, with MultiCaseFunction(1) to build the combined context.
        if (context == EmptyContext.instance) {
            return element;
        }
        return (Composable) context.fold(element, new MultiCaseFunction(1));
    }

    /**
     * Accumulates repeated values under one key. The first value is stored as is, the second turns
     * the entry into an ArrayList of both, and later values are appended to that list: a, then [a,
     * b], then [a, b, c].
     */
    public static final Object appendToValue(Object previousValue, Object currentValue) {
        if (previousValue == null) {
            return currentValue;
        }
        // A previous value that is itself an ArrayList is taken as the accumulator and grown in
        // place.
        if (previousValue instanceof ArrayList) {
            ((ArrayList) previousValue).add(currentValue);
            return previousValue;
        }
        ArrayList newList = new ArrayList(4);
        newList.add(previousValue);
        newList.add(currentValue);
        return newList;
    }

    /**
     * Sends the CI-V read-identity command (19 00) to address and takes the identity from reply
     * byte 2. Each supported value maps to a radio class bound to the same transport and address.
     * 0x94 and 0xB6 share one IcomRadio form that takes the address as a one-element array.
     */
    public static RadioControl2 openCivIdentity(UsbCatPort transport, int address) {
        byte[] result = new CivProtocol(transport, address, 0).exchange(0xB4, 0x19, 0);
        // Replies shorter than 3 bytes carry no identity byte and are reported as an incomplete
        // response.
        if (result.length >= 3) {
            int type = result[2] & 0xFF;
            switch (type) {
                case 0x58: return new IC706MkIIGRadio(transport, address);
                case 0x5E: return new Ic718Radio(transport, address);
                case 0x88: return new Ic7100Radio(transport, address);
                case 0x94:
                case 0xB6:
                    return new IcomRadio(transport, new int[] {address}, new SpotClient(26));
                case 0x98: return new IcomRadio(transport, address, new SpotClient(26), 2);
                case 0xA2: return new Ic9700Radio(transport, address);
                case 0xA4: return new IcomRadio(transport, address, new SpotClient(26), 0);
                case 0xAC: return new Ic905Band(transport, address);
                default:
                    // An unsupported identity is reported as an I/O error with the byte in two hex
                    // digits, such as "CI-V transceiver identity 7C is not supported.".
                    SpotClient.raiseIo(String.format(Locale.US,
                            "CI-V transceiver identity %02X is not supported.", Integer.valueOf(type)));
                    return null;
            }
        }
        SpotClient.raiseIo("Incomplete CI-V transceiver identity response.");
        return null;
    }

    public static TableInfo readTableInfo(Database database, String tableName) {
        SqlStatement columnStatement = database.query("PRAGMA table_info(`" + tableName + "`)");
        Map columns;
        Throwable columnFailure = null;
        try {
            // No rows means the table has no columns or does not exist, and the result is the
            // shared empty map.
            if (!columnStatement.moveToNext()) {
                columns = Defaults3.emptyMap;
            } else {
                int nameIndex = AdifLotwUtils.columnIndexOf(columnStatement, "name");
                int typeIndex = AdifLotwUtils.columnIndexOf(columnStatement, "type");
                int notNullIndex = AdifLotwUtils.columnIndexOf(columnStatement, "notnull");
                int pkIndex = AdifLotwUtils.columnIndexOf(columnStatement, "pk");
                int defaultValueIndex = AdifLotwUtils.columnIndexOf(columnStatement, "dflt_value");
                ArrayMap columnMap = new ArrayMap();
                do {
                    String name = columnStatement.getString(nameIndex);
                    String type = columnStatement.getString(typeIndex);
                    boolean notNull = columnStatement.getLong(notNullIndex) != 0L;
                    int primaryKeyPosition = (int) columnStatement.getLong(pkIndex);
                    // A SQL NULL default is kept as null, separate from an empty-string default.
                    String defaultValue = columnStatement.isNull(defaultValueIndex)
                            ? null : columnStatement.getString(defaultValueIndex);
                    columnMap.put(name, new PendingRequest(name, type, notNull,
                            primaryKeyPosition, defaultValue, 2));
                } while (columnStatement.moveToNext());
                columns = columnMap.build();
            }
        } catch (Throwable error) {
            columnFailure = error;
            throw error;
        } finally {
            OperatorUtils.closeFinally(columnStatement, columnFailure);
        }

        SqlStatement foreignKeyStatement = database.query("PRAGMA foreign_key_list(`" + tableName + "`)");
        EmptyableSet foreignKeys;
        Throwable foreignKeyFailure = null;
        try {
            int idIndex = AdifLotwUtils.columnIndexOf(foreignKeyStatement, "id");
            int seqIndex = AdifLotwUtils.columnIndexOf(foreignKeyStatement, "seq");
            int tableIndex = AdifLotwUtils.columnIndexOf(foreignKeyStatement, "table");
            int onDeleteIndex = AdifLotwUtils.columnIndexOf(foreignKeyStatement, "on_delete");
            int onUpdateIndex = AdifLotwUtils.columnIndexOf(foreignKeyStatement, "on_update");
            // The column pairs of every foreign key are read in one pass first. The statement is
            // then reset so the same rows can be walked again for the key headers.
            Iterable foreignKeyInfos = OperatorUtils.readRouteSegments(foreignKeyStatement);
            foreignKeyStatement.reset();
            EmptyableSet foreignKeySet = new EmptyableSet();
            while (foreignKeyStatement.moveToNext()) {
                // A composite key returns one row per column, with seq 0, 1, 2 and so on. Only seq
                // 0 starts a ForeignKeyInfo, and every row with the same id supplies its from/to
                // columns. A key (a, b) to (x, y) becomes one entry.
                if (foreignKeyStatement.getLong(seqIndex) != 0L) {
                    continue;
                }
                int id = (int) foreignKeyStatement.getLong(idIndex);
                ArrayList columnsList = new ArrayList<>();
                ArrayList referredColumnsList = new ArrayList<>();
                ArrayList matching = new ArrayList<>();
                for (Object element : foreignKeyInfos) {
                    if (((MemberRow) element).id == id) {
                        matching.add(element);
                    }
                }
                for (Object element : matching) {
                    MemberRow row = (MemberRow) element;
                    columnsList.add(row.fromColumn);
                    referredColumnsList.add(row.toColumn);
                }
                foreignKeySet.add(new ForeignKeyInfo(foreignKeyStatement.getString(tableIndex),
                        foreignKeyStatement.getString(onDeleteIndex), foreignKeyStatement.getString(onUpdateIndex),
                        columnsList, referredColumnsList));
            }
            foreignKeys = normalizeEmptyable(foreignKeySet);
        } catch (Throwable error) {
            foreignKeyFailure = error;
            throw error;
        } finally {
            OperatorUtils.closeFinally(foreignKeyStatement, foreignKeyFailure);
        }

        SqlStatement indexStatement = database.query("PRAGMA index_list(`" + tableName + "`)");
        EmptyableSet indices;
        Throwable indexFailure = null;
        try {
            int indexNameIndex = AdifLotwUtils.columnIndexOf(indexStatement, "name");
            int indexOriginIndex = AdifLotwUtils.columnIndexOf(indexStatement, "origin");
            int indexUniqueIndex = AdifLotwUtils.columnIndexOf(indexStatement, "unique");
            if (indexNameIndex == -1 || indexOriginIndex == -1 || indexUniqueIndex == -1) {
                indices = null;
            } else {
                EmptyableSet indexSet = new EmptyableSet();
                boolean complete = true;
                while (indexStatement.moveToNext()) {
                    // Only origin "c", indexes made by CREATE INDEX, are kept. Indexes that SQLite
                    // creates for UNIQUE or PRIMARY KEY constraints are skipped.
                    if (!"c".equals(indexStatement.getString(indexOriginIndex))) {
                        continue;
                    }
                    IndexInfo indexInfo = OperatorUtils.readIndexColumns(database,
                            indexStatement.getString(indexNameIndex), indexStatement.getLong(indexUniqueIndex) == 1L);
                    // If the columns of any one index cannot be read, the whole index set becomes
                    // null rather than a partial set.
                    if (indexInfo == null) {
                        complete = false;
                        break;
                    }
                    indexSet.add(indexInfo);
                }
                // An empty set collapses to the shared EmptyableSet.EMPTY_SET.
                indices = complete ? normalizeEmptyable(indexSet) : null;
            }
        } catch (Throwable error) {
            indexFailure = error;
            throw error;
        } finally {
            OperatorUtils.closeFinally(indexStatement, indexFailure);
        }

        return new TableInfo(tableName, columns, foreignKeys, indices);
    }

    /**
     * Reads length 2-byte deltas and keeps a running sum: 3, 7, 2 becomes {3, 10, 12}. This
     * reverses the delta writing in writeHotFlags and writeProfileSegments.
     */
    public static int[] readUShortArray(ByteArrayInputStream bais, int length)
            throws IOException {
        int[] result = new int[length];
        int lastIndex = 0;
        int i = 0;
        while (i < length) {
            long increment = EncodingUtils.readUInt(bais, 2);
            lastIndex += (int) increment;
            result[i] = lastIndex;
            i++;
        }
        return result;
    }

    /**
     * Reads the metadata body that follows the version bytes and fills the class data of dexFiles.
     * Problems are logged and return null. Both supported versions store a dex count, uncompressed
     * size, compressed size and compressed payload. The first version uses a 1-byte count and the
     * second a 2-byte count.
     */
    public static DexProfile[] parseProfileMeta(FileInputStream stream, byte[] version, byte[] desiredVersion,
                                                DexProfile[] dexFiles) throws IOException {
        byte[] metaVersion1 = AdifLotwUtils.META_VERSION_1;
        if (Arrays.equals(version, metaVersion1)) {
            // First-version metadata cannot serve the sectioned output version, so that
            // combination is refused with a rebuild message.
            if (Arrays.equals(AdifLotwUtils.SECTIONED_VERSION, desiredVersion)) {
                SpotClient.logError("Requires new Baseline Profile Metadata. Please rebuild the APK with Android Gradle Plugin 7.2 Canary 7 or higher");
                return null;
            }
            if (!Arrays.equals(version, metaVersion1)) {
                SpotClient.logError("Unsupported meta version");
                return null;
            }
            // Read the numDexFiles from the header (1 byte long)
            int numDexFiles = (int) EncodingUtils.readUInt(stream, 1);
            // Read the meta uncompressed size (4 bytes long)
            long metaUncompressedSize = EncodingUtils.readUInt(stream, 4);
            // Read the meta compressed size (4 bytes long)
            int metaCompressedSize = (int) EncodingUtils.readUInt(stream, 4);
            byte[] metaCompressedBytes = EncodingUtils.readCompressed(stream, metaCompressedSize, (int) metaUncompressedSize);

            // Anything left after the payload makes the file invalid.
            boolean atEof = (stream.read() <= 0);

            if (!atEof) {
                SpotClient.logError("Content found after the end of file");
                return null;
            }

            // The inflated payload is parsed from memory, and closing the in-memory stream
            // releases nothing external.
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(metaCompressedBytes)) {
                return parseProfileMetaEntries(inputStream, numDexFiles, dexFiles);
            }
        } else if (Arrays.equals(version, AdifLotwUtils.META_VERSION_2)) {
            // Read the numDexFiles from the header (2 bytes long)
            int numDexFiles = (int) EncodingUtils.readUInt(stream, 2);
            // Read the meta uncompressed size (4 bytes long)
            long metaUncompressedSize = EncodingUtils.readUInt(stream, 4);
            // Read the meta compressed size (4 bytes long)
            int metaCompressedSize = (int) EncodingUtils.readUInt(stream, 4);
            byte[] metaCompressedBytes = EncodingUtils.readCompressed(stream, metaCompressedSize, (int) metaUncompressedSize);

            boolean atEof = (stream.read() <= 0);

            if (!atEof) {
                SpotClient.logError("Content found after the end of file");
                return null;
            }

            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(metaCompressedBytes)) {
                return parseProfileMetaV2(inputStream, desiredVersion, numDexFiles, dexFiles);
            }
        } else {
            SpotClient.logError("Unsupported meta version");
            return null;
        }
    }

    public static DexProfile[] parseProfileMetaEntries(ByteArrayInputStream bais, int numDexFiles,
                                                       DexProfile[] dexFiles) throws IOException {
        // An empty payload yields a new empty array, not dexFiles, so callers receive no profiles.
        if (bais.available() == 0) {
            return new DexProfile[0];
        }
        // The metadata must describe exactly as many dex files as the profile already holds.
        if (numDexFiles != dexFiles.length) {
            SpotClient.logError("Mismatched number of dex files found in metadata");
            return null;
        }
        String[] names = new String[numDexFiles];
        int[] classSetSizes = new int[numDexFiles];
        for (int i = 0; i < numDexFiles; i++) {
            int nameLength = (int) EncodingUtils.readUInt(bais, 2);
            classSetSizes[i] = (int) EncodingUtils.readUInt(bais, 2);
            names[i] = new String(EncodingUtils.readBytes(bais, nameLength), StandardCharsets.UTF_8);
        }
        // Names are read for all dex files before any class data, matching the payload layout.
        // Each dex must then appear in the same order as dexFiles.
        for (int i = 0; i < numDexFiles; i++) {
            DexProfile dexProfile = dexFiles[i];
            if (!dexProfile.dexName.equals(names[i])) {
                SpotClient.logError("Order of dexfiles in metadata did not match baseline");
                return null;
            }
            dexProfile.classSetSize = classSetSizes[i];
            dexProfile.classes = readUShortArray(bais, dexProfile.classSetSize);
        }
        return dexFiles;
    }

    public static DexProfile[] parseProfileMetaV2(ByteArrayInputStream bais, byte[] versionBytes, int numDexFiles,
                                                  DexProfile[] dexFiles) throws IOException {
        if (bais.available() == 0) {
            return new DexProfile[0];
        }
        if (numDexFiles != dexFiles.length) {
            SpotClient.logError("Mismatched number of dex files found in metadata");
            return null;
        }

        for (int i = 0; i < numDexFiles; i++) {
            // A 2-byte field at the start of each entry is read and discarded.
            EncodingUtils.readUInt(bais, 2);

            int dexIdLength = (int) EncodingUtils.readUInt(bais, 2);
            String dexId = new String(EncodingUtils.readBytes(bais, dexIdLength), StandardCharsets.UTF_8);
            long typeIdCount = EncodingUtils.readUInt(bais, 4);
            int dexNumClasses = (int) EncodingUtils.readUInt(bais, 2);

            DexProfile dexProfile = null;

            if (dexFiles.length > 0) {
                // The dex is matched by the part of its ID after the first "!", or after the first
                // ":" when there is no "!": "base.apk!classes2.dex" becomes "classes2.dex". A
                // separator at position 0 leaves the whole ID in use.
                int packageSep = dexId.indexOf("!");
                if (packageSep < 0) {
                    packageSep = dexId.indexOf(":");
                }

                String srcFilePath = dexId;
                if (packageSep > 0) {
                    srcFilePath = dexId.substring(packageSep + 1);
                }

                for (DexProfile candidate : dexFiles) {
                    if (candidate.dexName.equals(srcFilePath)) {
                        dexProfile = candidate;
                        break;
                    }
                }
            }

            // A metadata entry with no matching dex aborts with a log message rather than being
            // skipped.
            if (dexProfile == null) {
                SpotClient.logError("Missing profile key: ".concat(dexId));
                return null;
            }

            dexProfile.typeIdCount = typeIdCount;
            int[] classOffsetIndices = readUShortArray(bais, dexNumClasses);
            // The class list is always consumed to keep the stream aligned, but it is stored only
            // when the target is the legacy version. Other targets keep their own class data.
            if (Arrays.equals(versionBytes, AdifLotwUtils.LEGACY_VERSION)) {
                dexProfile.classSetSize = dexNumClasses;
                dexProfile.classes = classOffsetIndices;
            }
        }

        return dexFiles;
    }

    /**
     * Does nothing when program is null. Positions continue from refs.size(), so references from
     * several programs share one sequence 0, 1, 2 in the order they were added.
     */
    public static void addProgramRefs(ArrayList refs, int direction, ProgramId program, String referencesText) {
        if (program == null) {
            return;
        }
        List parts = OperatorUtils.splitReferences(referencesText);
        for (Object item : parts) {
            String value = (String) item;
            refs.add(new ActivityReference(direction, program, value, "", "", refs.size()));
        }
    }

    /**
     * Reads a compressed-version profile after its version bytes: a 1-byte dex count, 4-byte
     * uncompressed and compressed sizes, then the payload, which must end the file. Each resulting
     * DexProfile records filePath as its apk name.
     */
    public static DexProfile[] readProfileMetaFile(FileInputStream stream, byte[] version,
                                                   String filePath) throws IOException {
        if (Arrays.equals(version, AdifLotwUtils.COMPRESSED_VERSION)) {
            int numDexFiles = (int) EncodingUtils.readUInt(stream, 1);
            long metaUncompressedSize = EncodingUtils.readUInt(stream, 4);
            int metaCompressedSize = (int) EncodingUtils.readUInt(stream, 4);
            byte[] metaCompressedBytes = EncodingUtils.readCompressed(stream, metaCompressedSize,
                    (int) metaUncompressedSize);

            boolean atEof = stream.read() <= 0;
            if (atEof) {
                try (ByteArrayInputStream is = new ByteArrayInputStream(metaCompressedBytes)) {
                    return readProfileEntries(is, filePath, numDexFiles);
                }
            } else {
                SpotClient.logError("Content found after the end of file");
                return null;
            }
        } else {
            SpotClient.logError("Unsupported version");
            return null;
        }
    }

    public static void addAdifRecordError(EntryStore record, String message) {
        ArrayList target = record.errors;
        // Each record keeps at most 8 error messages. Later ones are dropped, but the record stays
        // rejected because the list is already non-empty.
        if (target.size() >= 8) return;
        String safe = message.trim();
        if (safe.isEmpty()) safe = "Record is malformed.";
        // Blank messages get a generic text, and long ones are cut to 320 characters so a huge
        // descriptor cannot bloat the rejection samples.
        target.add(safe.length() > 320 ? safe.substring(0, 320) : safe);
    }

    /**
     * Reads every line header first (name length, class count, hot-region size, checksum, method
     * count, name), in the field order writeDexKey writes. It then reads each dex body in turn:
     * hot-method region, class deltas, method bitmap.
     */
    public static DexProfile[] readProfileEntries(ByteArrayInputStream bais, String filePath,
                                                  int numDexFilesInProfile) throws IOException {
        if (bais.available() == 0) {
            return new DexProfile[0];
        }
        // numDexFilesInProfile comes from the file header, and the array has exactly that many
        // slots.
        DexProfile[] result = new DexProfile[numDexFilesInProfile];
        for (int dexFileIndex = 0; dexFileIndex < numDexFilesInProfile; dexFileIndex++) {
            int nameLength = (int) EncodingUtils.readUInt(bais, 2);
            int classSetSize = (int) EncodingUtils.readUInt(bais, 2);
            long hotMethodRegionSize = EncodingUtils.readUInt(bais, 4);
            long dexChecksum = EncodingUtils.readUInt(bais, 4);
            long numMethodIds = EncodingUtils.readUInt(bais, 4);
            result[dexFileIndex] = new DexProfile(filePath,
                    new String(EncodingUtils.readBytes(bais, nameLength), StandardCharsets.UTF_8),
                    dexChecksum, classSetSize, (int) hotMethodRegionSize, (int) numMethodIds,
                    new int[classSetSize], new TreeMap<>());
        }
        for (int dexFileIndex = 0; dexFileIndex < numDexFilesInProfile; dexFileIndex++) {
            DexProfile dexProfile = result[dexFileIndex];
            int available = bais.available();
            int hotMethodRegionSize = dexProfile.hotMethodRegionSize;
            int methodBitmapSize = dexProfile.numMethodIds;
            TreeMap methodFlags = dexProfile.methods;
            // The region end is kept as a count of bytes still available, so the loop runs until
            // exactly hotMethodRegionSize bytes are consumed.
            int regionEnd = available - hotMethodRegionSize;
            int methodIndex = 0;
            while (bais.available() > regionEnd) {
                // Each hot entry is a 2-byte index delta, which sets flag 1, followed by a 2-byte
                // inline-cache count. Each cache has a 2-byte value and a 1-byte size. A size of 6
                // or 7 has nothing after it. Any other size is followed by that many groups, each
                // a 1-byte id, a 1-byte count and that many 2-byte class values.
                methodIndex += (int) EncodingUtils.readUInt(bais, 2);
                methodFlags.put(methodIndex, 1);
                for (int inlineCacheCount = (int) EncodingUtils.readUInt(bais, 2); inlineCacheCount > 0; inlineCacheCount--) {
                    EncodingUtils.readUInt(bais, 2);
                    int dexPcMapSize = (int) EncodingUtils.readUInt(bais, 1);
                    if (dexPcMapSize != 6 && dexPcMapSize != 7) {
                        for (; dexPcMapSize > 0; dexPcMapSize--) {
                            EncodingUtils.readUInt(bais, 1);
                            for (int classCount = (int) EncodingUtils.readUInt(bais, 1); classCount > 0; classCount--) {
                                EncodingUtils.readUInt(bais, 2);
                            }
                        }
                    }
                }
            }
            // Finishing past the region end means the entries did not fit the declared size, and
            // the whole profile is refused.
            if (bais.available() != regionEnd) {
                SpotClient.logError("Read too much data during profile line parse");
                return null;
            }
            dexProfile.classes = readUShortArray(bais, dexProfile.classSetSize);
            // The bitmap is sized as in writeHotFlags. Bit i adds flag 2 and bit i + numMethodIds
            // adds flag 4, ORed with any flag 1 from the hot list. A method in the hot list and in
            // both planes ends up with 7.
            BitSet bitSet = BitSet.valueOf(EncodingUtils.readBytes(bais, ((methodBitmapSize * 2 + 7) & ~7) / 8));
            for (int index = 0; index < methodBitmapSize; index++) {
                int methodFlagsMask;
                if (bitSet.get(index)) {
                    methodFlagsMask = 2;
                } else {
                    methodFlagsMask = 0;
                }
                if (bitSet.get(index + methodBitmapSize)) {
                    methodFlagsMask |= 4;
                }
                if (methodFlagsMask != 0) {
                    Integer previousFlags = (Integer) methodFlags.get(index);
                    if (previousFlags == null) {
                        previousFlags = 0;
                    }
                    methodFlags.put(index, methodFlagsMask | previousFlags.intValue());
                }
            }
        }
        return result;
    }

    public static List buildActivityRefs(LinkedHashMap fields, boolean mine) {
        ArrayList refs = new ArrayList<>();
        int direction = mine ? 1 : 2;
        // Each known program contributes references from its own ADIF field: adifFields.second for
        // the station side and adifFields.third for the contacted side.
        for (ActivityMode program : (List<ActivityMode>) ActivationPrograms.PROGRAMS) {
            AwardLabels names = program.adifFields;
            String key = mine ? (String) names.second : (String) names.third;
            addProgramRefs(refs, direction, program.program, getTrimmedField(key, fields));
        }
        // SIG and SIG_INFO (MY_SIG and MY_SIG_INFO for the station) add one more program, but only
        // when both are non-empty.
        String rawProgram = getTrimmedField(mine ? "MY_SIG" : "SIG", fields);
        String refsText = getTrimmedField(mine ? "MY_SIG_INFO" : "SIG_INFO", fields);
        if (!rawProgram.isEmpty() && !refsText.isEmpty()) {
            ProgramId program = null;
            boolean known = false;
            for (ActivityMode candidate : (List<ActivityMode>) ActivationPrograms.PROGRAMS) {
                // The SIG value is matched case-insensitively against each program's
                // adifFields.first. An unmatched value is tried as a program code, and one that
                // cannot be parsed is ignored.
                if (((String) candidate.adifFields.first).equalsIgnoreCase(rawProgram)) {
                    program = candidate.program;
                    known = true;
                    break;
                }
            }
            if (!known) {
                try { program = ProgramId.of(rawProgram); }
                catch (IllegalArgumentException ignored) { }
            }
            // SIG references are added only when that program has no references yet, so a
            // dedicated per-program field wins over the SIG pair.
            if (program != null && joinProgramRefs(program, refs).isEmpty()) {
                addProgramRefs(refs, direction, program, refsText);
            }
        }
        // Returns an unmodifiable copy, so later changes to refs cannot leak into the result.
        ArrayList copy = new ArrayList<>(refs.size());
        int size = refs.size();
        Object candidate;
        for (int index = 0; index < size; index++) {
            candidate = refs.get(index);
            copy.add(candidate);
        }
        return Collections.unmodifiableList(copy);
    }

    public static String getQsoStatusLabel(RadioQso candidate, long nowMs) {
        // The first matching rule decides the label, from review, calling you, worked, recent
        // SOTA, recent POTA and a strong signal down to waiting, prior QSO and new CQ.
        if (candidate.messageType.reserved) return "Review";
        if (candidate.isCallingMe()) {
            return "Called you";
        }
        if (candidate.hasReport) {
            return "Worked";
        }
        if (candidate.isSotaRecent(nowMs)) return "SOTA";
        if (candidate.isPotaRecent(nowMs)) return "POTA";
        if (isStrongSignal(candidate)) {
            return "Signal above +10 dB";
        }
        long lastHeardAt = candidate.lastHeardTime;
        // Whole minutes since last heard, with future times counted as 0 and a missing time as 0
        // minutes. Heard 150 s ago gives 2, and the label is "Wait 2m".
        long recentMinutes = lastHeardAt > 0L ? Math.max(0L, nowMs - lastHeardAt) / 60_000L : 0L;
        if (recentMinutes >= 2L) {
            return "Wait " + recentMinutes + "m";
        }
        if (candidate.isCallingMe()) {
            return "Reply";
        }
        if (candidate.hasAck) {
            return "Prior QSO";
        }
        return "New CQ";
    }

    /**
     * Finds the local QSO that a remote record describes. The remote map comes back unchanged when
     * the remote data is too incomplete or nothing matches. A match returns a copy carrying the
     * local date, times, band and frequency, plus the mode when hasCompleteIdentity. Several
     * matches go to disambiguator, and an unresolved choice throws ConflictException.
     */
    public static Map matchRemoteQso(Map remote, List localQsos, BiFunction disambiguator,
                                     boolean hasCompleteIdentity) {
        if (remote == null) {
            RemoteDataLoader.throwIllegalMessage("Remote QSO is required.");
            return null;
        }
        String ownCallsign = normalizeUpper((String) remote.get("STATION_CALLSIGN"));
        if (ownCallsign.isEmpty()) ownCallsign = normalizeUpper((String) remote.get("OPERATOR"));
        String workedCallsign = normalizeUpper((String) remote.get("CALL"));
        String dateText = trimOrEmpty((String) remote.get("QSO_DATE"));
        String timeText = trimOrEmpty((String) remote.get("TIME_ON"));
        String bandName = trimOrEmpty((String) remote.get("BAND"));
        String modeName = trimOrEmpty((String) remote.get("MODE"));
        if (modeName.isEmpty()) modeName = trimOrEmpty((String) remote.get("APP_LOTW_MODE"));
        AdifMode remoteMode;
        try {
            // An invalid remote mode ends matching unless the identity is complete. In that case
            // matching continues without mode.
            remoteMode = new AdifMode(1, modeName, (String) remote.get("SUBMODE"));
        } catch (IllegalArgumentException error) {
            if (!hasCompleteIdentity) return remote;
            remoteMode = null;
        }
        BigDecimal frequency = null;
        // A FREQ that is present but cannot be parsed returns the remote record unchanged.
        if (!trimOrEmpty((String) remote.get("FREQ")).isEmpty()) {
            try { frequency = new BigDecimal(trimOrEmpty((String) remote.get("FREQ"))); }
            catch (RuntimeException ignored) { return remote; }
        }
        if (bandName.isEmpty() && frequency != null) {
            BigDecimal hz = frequency.movePointRight(6);
            // A missing BAND is derived from FREQ. The range check keeps the Hz value positive and
            // within long before longValue is taken.
            if (hz.signum() > 0 && hz.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                Band band = Band.fromFrequencyHz(hz.longValue());
                if (band != null) bandName = band.name;
            }
        }
        // Matching needs both callsigns, an 8-digit date and a time of 4 or 6 digits.
        if (ownCallsign.isEmpty() || workedCallsign.isEmpty()
                || !dateText.matches("\\d{8}") || !timeText.matches("\\d{4}(\\d{2})?")) return remote;
        long startMs = DateUtils.resolveTimestamp(-1L, "", dateText,
                timeText.length() == 4 ? timeText.concat("00") : timeText);
        if (startMs < 0L) return remote;
        boolean minutePrecision = timeText.length() == 4;
        long expectedEndMs;
        String timeOffText = trimOrEmpty((String) remote.get("TIME_OFF"));
        // With no TIME_OFF, the end is one unit after the start: a minute for HHMM and a second
        // for HHMMSS. A malformed TIME_OFF gives -1, which fails the check below. An off time
        // earlier than the start with no QSO_DATE_OFF moves to the next day, so on at 2359 and off
        // at 0001 ends at next-day 00:01 plus 60 s.
        if (timeOffText.isEmpty()) expectedEndMs = startMs + (minutePrecision ? 60_000L : 1_000L);
        else if (!timeOffText.matches("\\d{4}(\\d{2})?")) expectedEndMs = -1L;
        else {
            String rawDateOff = trimOrEmpty((String) remote.get("QSO_DATE_OFF"));
            String dateOffText = rawDateOff.isEmpty() ? dateText : rawDateOff;
            String offTime = timeOffText.length() == 4 ? timeOffText.concat("00") : timeOffText;
            long parsedEnd = DateUtils.resolveTimestamp(-1L, "", dateOffText, offTime);
            expectedEndMs = (parsedEnd < startMs && rawDateOff.isEmpty() ? parsedEnd + 86_400_000L : parsedEnd)
                    + (timeOffText.length() == 4 ? 60_000L : 1_000L);
        }
        // An end before the start, including the -1 cases, stops matching.
        if (expectedEndMs < startMs) return remote;
        long timeToleranceMs = minutePrecision ? 60_000L : 1_000L;
        ArrayList candidates = new ArrayList<>();
        ArrayList exactModeCandidates = new ArrayList<>();
        if (localQsos != null) {
            for (QsoRecord2 local : (List<QsoRecord2>) localQsos) {
                if (local == null) continue;
                long localStart = local.startMs;
                // Candidates must start within 120 s of the remote start and match the station
                // callsign, the worked callsign and the band (ignoring case).
                if (Math.abs(localStart - startMs) > 120_000L
                        || !ownCallsign.equals(normalizeUpper(local.stationCallsign))
                        || !workedCallsign.equals(normalizeUpper(local.call))
                        || !bandName.equalsIgnoreCase(local.band())) continue;
                long localEnd = Math.max(localStart, local.endMs);
                // A local QSO whose start and end fall on whole minutes is taken as minute
                // precision, and its end is extended by a minute. A log of 12:00 to 12:05 then
                // covers up to 12:06.
                boolean localMinutePrecision = localStart % 60_000L == 0L && localEnd % 60_000L == 0L;
                if (localMinutePrecision) localEnd += 60_000L;
                // Overlap is tested only when both sides have real duration. Second-precision
                // times get 15 s of slack. A remote start after the local end, or a local start
                // after the remote end, rules the candidate out.
                if (localEnd > localStart && expectedEndMs > startMs + timeToleranceMs) {
                    if (startMs >= localEnd + (localMinutePrecision ? 0L : 15_000L)) continue;
                    if (localStart >= expectedEndMs + (timeToleranceMs == 60_000L ? 0L : 15_000L)) continue;
                }
                candidates.add(local);
                if (remoteMode != null && remoteMode.key().equals(local.adifMode.key())) {
                    exactModeCandidates.add(local);
                }
            }
        }
        // Without complete identity, only exact mode matches count. With it, exact matches are
        // preferred when there are any, and otherwise every candidate stays.
        if (!hasCompleteIdentity || !exactModeCandidates.isEmpty()) candidates = exactModeCandidates;
        if (candidates.isEmpty()) return remote;
        QsoRecord2 selected = (QsoRecord2) candidates.get(0);
        // Several candidates go to the disambiguator as an unmodifiable copy. A null choice, or a
        // choice not in the list, becomes a ConflictException that asks for review.
        if (candidates.size() > 1) {
            if (disambiguator == null) {
                selected = null;
            } else {
                ArrayList copy = new ArrayList<>(candidates.size());
                int size = candidates.size();
                Object candidate;
                for (int index = 0; index < size; index++) {
                    candidate = candidates.get(index);
                    copy.add(candidate);
                }
                selected = (QsoRecord2) disambiguator.apply(remote, Collections.unmodifiableList(copy));
            }
            if (selected == null || !candidates.contains(selected)) {
                throw new ConflictException("Remote contact " + workedCallsign + " on " + dateText
                        + " at " + timeText + " UTC matches "
                        + candidates.size() + " local QSOs; review required.");
            }
        }
        // The copy keeps every other remote field, and only the listed keys are overwritten with
        // local values.
        Map enriched = new LinkedHashMap<>(remote);
        long localStartMs = selected.startMs;
        long localEndMs = selected.endMs;
        AdifMode localMode = selected.adifMode;
        DateTimeFormatter dateFormat = DateUtils.compactDateFormatter;
        enriched.put("QSO_DATE", DateUtils.format(dateFormat, localStartMs));
        DateTimeFormatter timeFormat = DateUtils.timeFormatter;
        enriched.put("TIME_ON", DateUtils.format(timeFormat, selected.startMs));
        enriched.put("QSO_DATE_OFF", DateUtils.format(dateFormat, localEndMs));
        enriched.put("TIME_OFF", DateUtils.format(timeFormat, localEndMs));
        enriched.put("BAND", selected.band());
        // When the local frequency is unknown, FREQ is removed so that a remote value disagreeing
        // with the local band cannot survive.
        if (selected.frequencyHz > 0L) enriched.put("FREQ", selected.frequencyMhz());
        else enriched.remove("FREQ");
        // The mode is overwritten only with complete identity. An empty local submode removes
        // SUBMODE rather than storing "".
        if (hasCompleteIdentity) {
            String localModeValue = localMode.mode;
            String localSubmodeValue = localMode.submode;
            enriched.put("MODE", localModeValue);
            if (localSubmodeValue.isEmpty()) enriched.remove("SUBMODE");
            else enriched.put("SUBMODE", localSubmodeValue);
        }
        return enriched;
    }

    public static String buildScoreBreakdown(RadioQso candidate, long nowMs) {
        // Wait points are 35 per whole minute since the last reply (or since first seen), capped
        // at 700 after 20 minutes, the same as in computeScore.
        int waitPoints = (int) Math.min(700L, Math.max(0L, nowMs - getEffectiveTime(candidate, true)) / 1000L / 60L * 35L);
        // The signal is clamped to -30..+10 and shifted by 30, so it scores 0 to 40. The int cast
        // truncates toward zero: -12.7 gives 18.
        int signalPoints = (int) Math.max(-30.0, Math.min(10.0, candidate.primaryScore)) + 30;
        StringBuilder builder = new StringBuilder("Score ").append(getScore(candidate, nowMs))
                .append(" (reply +1200, activity +");
        boolean potaActive = candidate.isPotaRecent(nowMs);
        int progressPoints = 0;
        // Shows 500 activity points only for a recent POTA or SOTA station not yet worked,
        // matching computeScore. A worked station always shows 0.
        StringBuilder progressBuilder = builder
                .append(!potaActive && !candidate.isSotaRecent(nowMs) || candidate.hasReport ? 0 : 500)
                .append(", progress +");
        MessageType messageType = candidate.mode;
        if (messageType != null) {
            // Progress points use the same ordinal table as computeScore's replied branch. For
            // example, 5 minutes' wait, 0 dB and ordinal 1 give "Score 1705 (reply +1200, activity
            // +0, progress +300, wait +175, signal +30)".
            switch (messageType.ordinal()) {
                case 1:
                case 2:
                    progressPoints = 300;
                    break;
                case 3:
                case 5:
                    progressPoints = 500;
                    break;
                case 4:
                    progressPoints = 400;
                    break;
                case 6:
                    progressPoints = 200;
                    break;
                case 7:
                case 8:
                    progressPoints = 100;
                    break;
                default:
                    break;
            }
        }
        return appendAndBuild(progressBuilder.append(progressPoints).append(", wait +").append(waitPoints)
                        .append(", signal +").append(signalPoints)
                        .append(isStrongSignal(candidate) ? ", >+10 dB +450" : "")
                        .append(candidate.hasReport ? ", worked -10000" : ""),
                candidate.messageType.reserved ? ", review -2000" : "", ")");
    }

    /**
     * Null-safe equality where left's equals method decides. Two nulls are equal.
     */
    public static boolean objectsEqual(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }

    public static void reportMigrationEvent(Consumer<String> diagnostics, String
            fileName, String event) {
        // A null consumer skips reporting. A call with "qsos.db" and "DONE" produces
        // "LOCAL_CACHE|dataset=qsos.db|event=SQLITE_MIGRATION_DONE".
        if (diagnostics != null) {
            diagnostics.accept("LOCAL_CACHE|dataset=" + fileName + "|event=SQLITE_MIGRATION_" + event);
        }
    }

    public static long getEffectiveTime(RadioQso candidate, boolean replied) {
        long heardAt;
        if (replied) heardAt = candidate.lastReplyTime;
        else heardAt = candidate.lastHeardTime;
        // A reply or heard time of 0 or less means none was recorded, so the first-seen time
        // stands in.
        if (heardAt > 0L) return heardAt;
        return candidate.firstSeenMs;
    }

    /**
     * The contact's UTC date must lie within the certificate's first and last QSO dates, both
     * inclusive, and the last date is optional. Failures are thrown as GeneralSecurityException.
     */
    public static void checkLotwCertRange(X509Certificate certificate, long contactMs)
            throws GeneralSecurityException {
        try {
            if (contactMs <= 0L) {
                throw new GeneralSecurityException("LoTW certificate or contact time is unavailable.");
            }
            // The contact instant is compared as a UTC calendar date, so a contact late in the day
            // is not moved by the device time zone.
            LocalDate qsoDate = Instant.ofEpochMilli(contactMs).atZone(ZoneOffset.UTC).toLocalDate();
            LocalDate firstQso = parseLotwQsoDate(certificate, "1.3.6.1.4.1.12348.1.2", true);
            LocalDate lastQso = parseLotwQsoDate(certificate, "1.3.6.1.4.1.12348.1.3", false);
            if (qsoDate.isBefore(firstQso) || lastQso != null && qsoDate.isAfter(lastQso)) {
                throw new GeneralSecurityException("The contact date is outside this LoTW certificate's QSO range.");
            }
        } catch (Throwable undeclared) {
            // Whatever was caught is rethrown unchanged through sneakyThrow, including the
            // GeneralSecurityException instances raised above.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Reverses toDispatcher. A dispatcher that already wraps an executor gives that executor back.
     * Anything else is wrapped in a MainThreadExecutor that keeps the dispatcher, so toDispatcher
     * can later unwrap it.
     */
    public static final Executor asExecutor(ContinuationDispatcher dispatcher) {
        SerialExecutorTask executorDispatcher = dispatcher instanceof SerialExecutorTask
                ? (SerialExecutorTask) dispatcher : null;
        if (executorDispatcher != null) {
            Executor executor = executorDispatcher.getExecutor();
            if (executor != null) {
                return executor;
            }
        }
        return new MainThreadExecutor(dispatcher);
    }

    public static final void resumeWithResult(CompletionSource source, Dispatcher continuation,
                                              boolean undispatched) {
        // The state is read once, so the failure check and the value come from the same snapshot.
        // A failure is wrapped in Failure for resumeWith.
        Object state = source.readState();
        Throwable failure = source.exceptionOf(state);
        Object result;
        if (failure != null) {
            result = new Failure(failure);
        } else {
            result = source.valueOfState(state);
        }

        // The undispatched path resumes on the current thread right away, after installing the
        // delegate's thread context. The dispatched path hands the result to the dispatcher
        // instead.
        if (undispatched) {
            ResumableContinuation dispatched = (ResumableContinuation) continuation;
            BaseContinuation delegate = dispatched.continuation;
            Object countOrElement = dispatched.state;
            Composable context = delegate.getContext();
            Object oldValue = AdifParser.updateThreadContext(context, countOrElement);
            CoroutineNode undispatchedCompletion = oldValue != AdifParser.UNDECIDED
                    ? AdifLotwUtils.findUndispatched(delegate, context, oldValue) : null;

            try {
                delegate.resumeWith(result);
            } finally {
                // The saved thread context is restored here when no undispatched completion was
                // found, or when the found one reports its context as stale.
                if (undispatchedCompletion == null || undispatchedCompletion.isStaleContext()) {
                    AdifParser.restoreThreadContext(context, oldValue);
                }
            }
            return;
        }
        continuation.submit(result);
    }

    /**
     * Uses the same naming sequence as legacyArchiveFile, but when every suffix is taken it logs
     * an error and returns null instead of throwing.
     */
    public static File migratedArchiveFile(File source) {
        File variable = new File(source.getParentFile(), source.getName() + ".migrated");
        if (!variable.exists()) return variable;
        for (int index = 1; index < Integer.MAX_VALUE; index++) {
            variable = new File(source.getParentFile(), source.getName() + ".migrated-" + index);
            if (!variable.exists()) return variable;
        }
        SpotClient.logError("No activity-reference archive filename is available.");
        return null;
    }

    public static boolean isSameContact(Map map, Map map2) {
        if (map != null && map2 != null) {
            // CALL, BAND, MODE and both RST fields must be non-empty and equal on both sides.
            // SUBMODE, the station and operator, and the SIG and POTA fields only need to not
            // conflict, so a field missing on one side is accepted.
            if (fieldsMatch(map, map2, "CALL") && fieldsMatch(map, map2, "BAND")
                    && fieldsMatch(map, map2, "MODE") && fieldsCompatible(map, map2, "SUBMODE")
                    && fieldsCompatible(map, map2, "STATION_CALLSIGN")
                    && fieldsCompatible(map, map2, "OPERATOR")
                    && fieldsCompatible(map, map2, "SIG") && fieldsCompatible(map, map2, "SIG_INFO")
                    && fieldsCompatible(map, map2, "MY_SIG")
                    && fieldsCompatible(map, map2, "MY_SIG_INFO")
                    && fieldsCompatible(map, map2, "POTA_REF")
                    && fieldsCompatible(map, map2, "MY_POTA_REF")
                    && fieldsMatch(map, map2, "RST_SENT")
                    && fieldsMatch(map, map2, "RST_RCVD")) {
                String grid1 = getUpperField("GRIDSQUARE", map);
                String grid2 = getUpperField("GRIDSQUARE", map2);
                String dxcc1 = getUpperField("DXCC", map);
                String dxcc2 = getUpperField("DXCC", map2);
                if (fieldsCompatible(map, map2, "GRIDSQUARE")
                        && fieldsCompatible(map, map2, "DXCC")) {
                    // At least one location clue must be present on both sides, either GRIDSQUARE
                    // or DXCC, so records with no such evidence never count as the same contact.
                    if (!grid1.isEmpty() && !grid2.isEmpty() || !dxcc1.isEmpty() && !dxcc2.isEmpty()) {
                        long time1 = parseQsoTime(map);
                        long time2 = parseQsoTime(map2);
                        // Start times must both parse and lie within 2 minutes. Frequencies must
                        // both be known and lie within 250 Hz: 14.074000 and 14.074200 MHz differ
                        // by 200 Hz and pass.
                        if (time1 >= 0L && time2 >= 0L && Math.abs(time1 - time2) <= 120_000L) {
                            long freq1 = parseFreqFromMap(map);
                            long freq2 = parseFreqFromMap(map2);
                            return freq1 > 0L && freq2 > 0L && Math.abs(freq1 - freq2) <= 250L;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public static String pickBaseCallsign(String c) {
        String raw = normalizeUpper(c);
        String[] parts = raw.split("/");

        String best = "";
        // The longest part that has both a letter and a digit wins, and ties keep the earlier
        // part. "VE3/K1ABC/P" gives "K1ABC".
        for (String part : parts) {
            boolean hasLetter = false;
            boolean hasDigit = false;
            for (int i = 0; i < part.length(); i++) {
                hasLetter |= Character.isLetter(part.charAt(i));
                hasDigit |= Character.isDigit(part.charAt(i));
            }
            if (hasLetter && hasDigit && part.length() > best.length()) {
                best = part;
            }
        }
        // With no such part, the whole normalized text is returned. "ABC/XYZ" stays "ABC/XYZ".
        return best.isEmpty() ? raw : best;
    }

    public static boolean fieldsCompatible(Map map, Map f, String key) {
        String a = getUpperField(key, map);
        String b = getUpperField(key, f);
        return a.isEmpty() || b.isEmpty() || a.equals(b);
    }

    public static EmptyableSet normalizeEmptyable(EmptyableSet set) {
        ArrayMap backing = set.backingMap;
        backing.build();
        // The backing map is built first so its length is final. An empty set is swapped for the
        // shared EMPTY_SET.
        if (backing.length > 0) {
            return set;
        }
        return EmptyableSet.EMPTY_SET;
    }

    public static boolean fieldsMatch(Map map, Map f, String key) {
        String a = getUpperField(key, map);
        return !a.isEmpty() && a.equals(getUpperField(key, f));
    }

    /** Whether two records agree, non-empty, on every identity field of a ClubLog history entry. */
    public static boolean fieldsMatch(Map map, Map f) {
        for (String key : ClublogHistoryReview.IDENTITY_FIELDS) {
            if (!fieldsMatch(map, f, key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same result as normalizeUpper: trimmed, upper-cased with Locale.US, and "" for null.
     */
    public static String trimUpper(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    public static boolean callsignsMatch(String a, String b) {
        final String left = normalizeUpper(a);
        final String right = normalizeUpper(b);
        // An empty or null callsign never matches anything, not even another empty one, unlike
        // sameCall.
        if (left.isEmpty() || right.isEmpty()) return false;
        // Calls match when equal, or when their base calls are equal: "K1ABC/P" matches "K1ABC",
        // and "VE3/K1ABC" matches "K1ABC/M".
        return left.equals(right) || pickBaseCallsign(left).equals(pickBaseCallsign(right));
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static void trimStackTrace(RuntimeException error, String className) {
        StackTraceElement[] stackTrace = error.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int index = 0; index < length; index++) {
            // Finds the last frame belonging to className and keeps only the frames after it.
            // Frames [BelletoUtils.throwUninitialized, Caller.run] become [Caller.run]. With no
            // match, the trace is kept whole.
            if (className.equals(stackTrace[index].getClassName())) {
                lastIndex = index;
            }
        }
        error.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex + 1, length));
    }

    public static int compareQsoPriority(RadioQso a, RadioQso b, long nowMs) {
        // Sorting ascending puts stations not yet worked first, then fresh before stale and
        // stations not under review before those under review. Ties go to the higher score, then
        // the earlier reply time, then the callsign in alphabetical order.
        int worked = Boolean.compare(a.hasReport, b.hasReport);
        if (worked != 0) return worked;
        int stale = Boolean.compare(OperatorUtils.isStaleRecord(a, nowMs), OperatorUtils.isStaleRecord(b, nowMs));
        if (stale != 0) return stale;
        int review = Boolean.compare(a.messageType.reserved, b.messageType.reserved);
        if (review != 0) return review;
        int score = Integer.compare(getScore(b, nowMs), getScore(a, nowMs));
        if (score != 0) return score;
        int time = Long.compare(getEffectiveTime(a, true), getEffectiveTime(b, true));
        if (time != 0) return time;
        return a.callsign.compareTo(b.callsign);
    }

    public static int getScore(RadioQso candidate, long nowMs) {
        // Always scores as replied, so the reply bonus and the ordinal progress table apply.
        // worked follows hasReport.
        return computeScore(candidate, nowMs, true, candidate != null && candidate.hasReport);
    }

    public static String pickIfSameCall(String remoteCall, String activeCall, String value, boolean anyCall) {
        // The value is returned trimmed only when the two calls normalize to the same text or
        // anyCall is set. Otherwise, or for a null value, the result is "".
        if (!normalizeUpper(remoteCall).equals(normalizeUpper(activeCall)) && !anyCall) {
            return "";
        }
        if (value != null) return value.trim();
        return "";
    }

    /**
     * Adds up -10000 for worked, -2000 for review, +1200 for replied or calling me, and +500 for
     * recent POTA or SOTA when not worked. It then adds progress, up to 700 for waiting, 0 to 40
     * for signal and +450 for a strong signal. Replied, not worked, POTA, ordinal 3, 4 minutes and
     * 12 dB give 1200 + 500 + 500 + 140 + 40 + 450 = 2830. A null candidate gives
     * Integer.MIN_VALUE.
     */
    public static int computeScore(RadioQso candidate, long nowMs, boolean replied, boolean worked) {
        if (candidate == null) {
            return Integer.MIN_VALUE;
        }
        int score = 0;
        if (worked) score -= 10_000;
        if (candidate.messageType.reserved) score -= 2_000;
        if (replied || candidate.isCallingMe()) {
            score += 1_200;
        }
        if (!worked && (candidate.isPotaRecent(nowMs) || candidate.isSotaRecent(nowMs))) {
            score += 500;
        }
        int progress = 0;
        if (replied) {
            MessageType messageType = candidate.mode;
            if (messageType != null) {
                switch (messageType.ordinal()) {
                    case 1:
                    case 2:
                        progress = 300;
                        break;
                    case 3:
                    case 5:
                        progress = 500;
                        break;
                    case 4:
                        progress = 400;
                        break;
                    case 6:
                        progress = 200;
                        break;
                    case 7:
                    case 8:
                        progress = 100;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Without a reply, progress comes from the label prefix: "2/6" gives 300, "1/6" gives
            // 250, "3/6" or "4/6" gives 200, and anything else gives 0.
            final String audit = candidate.modeLabel;
            if (audit != null) {
                if (audit.startsWith("2/6")) progress = 300;
                else if (audit.startsWith("1/6")) progress = 250;
                else if (audit.startsWith("3/6") || audit.startsWith("4/6")) progress = 200;
            }
        }
        score += progress;
        long lastReplyAt = replied ? candidate.lastReplyTime : candidate.lastHeardTime;
        if (lastReplyAt <= 0L) {
            lastReplyAt = candidate.firstSeenMs;
        }
        // Elapsed minutes are clamped at 0 for future times and then capped, so wait points stop
        // at 700 after 20 minutes.
        long elapsedMinutes = Math.max(0L, nowMs - lastReplyAt) / 60_000L;
        score += (int) Math.min(700L, elapsedMinutes * 35L);
        score += (int) Math.max(-30.0, Math.min(10.0, candidate.primaryScore)) + 30;
        if (isStrongSignal(candidate)) {
            score += 450;
        }
        return score;
    }

    public static byte[] buildProfileBytes(DexProfile[] profiles, byte[] magic) throws IOException {
        int expectedLength = 0;
        for (DexProfile dex : profiles) {
            // The exact output size is computed first: per dex, the key bytes plus the 16-byte
            // header, 2 bytes per class, the hot region, and the bitmap bytes. A 20-byte key, 3
            // classes, 2 hot methods and 10 methods give 36 + 6 + 8 + 3 = 53.
            int keyLength = encodeProfileKey(dex.apkName, dex.dexName, magic).getBytes(StandardCharsets.UTF_8).length + 16;
            int lineLength = dex.classSetSize * 2 + keyLength + dex.hotMethodRegionSize;
            expectedLength += ((dex.numMethodIds * 2 + 7) & ~7) / 8 + lineLength;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(expectedLength);
        // The interleaved version writes each header next to its body. Every other version writes
        // all headers first and then all bodies, the layout readProfileEntries reads.
        if (Arrays.equals(magic, AdifLotwUtils.INTERLEAVED_VERSION)) {
            for (DexProfile dex : profiles) {
                writeDexKey(out, dex, encodeProfileKey(dex.apkName, dex.dexName, magic));
                writeHotFlags(out, dex);
            }
        } else {
            for (DexProfile dex : profiles) {
                writeDexKey(out, dex, encodeProfileKey(dex.apkName, dex.dexName, magic));
            }
            for (DexProfile dex : profiles) {
                writeHotFlags(out, dex);
            }
        }
        // A mismatch means a DexProfile's counts disagree with its contents, for example a
        // hotMethodRegionSize that is not 4 times the number of hot methods, and it throws rather
        // than writing a corrupt profile.
        if (out.size() != expectedLength) {
            throw new IllegalStateException("The bytes saved do not match expectation. actual="
                    + out.size() + " expected=" + expectedLength);
        }
        return out.toByteArray();
    }

    public static OperatorId parityOf(long slotIndex) {
        // floorMod keeps parity correct for negative slot indexes: -1 is odd, not "0 or -1".
        return Math.floorMod(slotIndex, 2L) == 0L ? OperatorId.EVEN : OperatorId.ODD;
    }

    /** Start of the slot that holds ms. */
    public static long slotStart(long ms, FtMode mode) {
        return floorToSlot(ms, mode);
    }

    /**
     * The generation of an automatic transmission: the start of the routine slot of that parity
     * it goes out in, counted from nowMs.
     */
    public static long transmitGeneration(FtMode mode, OperatorId parity, long nowMs) {
        return TimeSlotMode.ROUTINE.computeSlot(mode, parity, nowMs);
    }

    public static long floorToSlot(long ms, FtMode mode) {
        long slotLen = mode.periodMs;
        // floorDiv rounds down even for negative times. With a 15000 ms period, 37000 gives 30000
        // and -1 gives -15000.
        return Math.floorDiv(ms, slotLen) * slotLen;
    }

    public static long parseQsoTime(Map map) {
        String date = getUpperField("QSO_DATE", map);
        String time = getUpperField("TIME_ON", map);
        // Anything but an 8-digit date and a 4- or 6-digit time gives -1, which isSameContact
        // treats as unknown.
        if (!date.matches("\\d{8}") || !time.matches("\\d{4}(\\d{2})?")) {
            return -1L;
        }
        if (time.length() == 4) {
            time = time + "00";
        }
        return DateUtils.resolveTimestamp(-1L, "", date, time);
    }

    public static LocalDate parseLotwQsoDate(X509Certificate certificate, String oid,
                                             boolean required) throws GeneralSecurityException {
        // getExtensionValue returns the DER OCTET STRING wrapping the extension. A missing
        // optional extension means no limit. A missing required one, or any other tag than 4, is
        // invalid.
        byte[] extension = certificate.getExtensionValue(oid);
        if (extension == null && !required) {
            return null;
        }
        if (extension == null || extension.length < 3 || extension[0] != 4) {
            throw new GeneralSecurityException("LoTW certificate QSO range is invalid.");
        }
        // Short-form DER length: one byte under 0x80. A 10-byte payload has length byte 0x0A and
        // starts at offset 2, so the whole value must be 12 bytes long.
        int length = Byte.toUnsignedInt(extension[1]);
        int offset = 2;
        // Long-form DER length: the low 7 bits give how many big-endian length bytes follow. Only
        // 1 or 2 are accepted, and each is read into length.
        if ((length & 0x80) != 0) {
            int lengthBytes = length & 0x7F;
            if (lengthBytes == 0 || lengthBytes > 2 || extension.length < 2 + lengthBytes) {
                throw new GeneralSecurityException("LoTW certificate QSO range is invalid.");
            }
            length = 0;
            for (int index = 0; index < lengthBytes; index++) {
                length = length << 8 | Byte.toUnsignedInt(extension[offset++]);
            }
        }
        // The payload must be an ISO yyyy-MM-dd date.
        if (length != 10 || offset + length != extension.length) {
            throw new GeneralSecurityException("LoTW certificate QSO range is invalid.");
        }
        try {
            // The 10 bytes are decoded as ASCII and parsed as an ISO yyyy-MM-dd date. A parse
            // failure is rethrown as a certificate error that keeps the cause.
            return LocalDate.parse(new String(extension, offset, length, StandardCharsets.US_ASCII));
        } catch (DateTimeParseException error) {
            throw new GeneralSecurityException("LoTW certificate QSO range is invalid.", error);
        }
    }

    /**
     * Parses UTF-8 rows of four tab-separated fields: program (POTA or SOTA), reference, a 0/1
     * flag, and a label. Any bad row rejects the whole body. Entry IDs count up from baseId + 1.
     */
    public static ArrayList parseActivityRefRows(byte[] body, long baseId) throws IOException {
        ArrayList entries = new ArrayList<>();
        Set keys = new LinkedHashSet<>();
        try (LineReader reader = new LineReader(new InputStreamReader(
                new ByteArrayInputStream(body), StandardCharsets.UTF_8))) {
            CatalogLine line;
            while ((line = reader.nextLine()) != null) {
                String value = line.text;
                // A line that LineReader marks as ignorable, such as an oversized one, aborts the
                // parse instead of being skipped.
                if (line.ignorable) throw new IllegalArgumentException("Oversized cache row.");
                if (value.isEmpty()) continue;
                // The limit of 4 keeps any further tabs inside the label. Only the first three
                // tabs separate fields.
                String[] part = value.split("\\t", 4);
                if (part.length != 4 || !"POTA".equals(part[0]) && !"SOTA".equals(part[0])) {
                    throw new IllegalArgumentException("Malformed activity-reference row.");
                }
                MessageMode messageMode = MessageMode.valueOf(part[0]);
                String reference = OperatorUtils.normalizeCallsigns(part[1]);
                if (!AlignmentWindow.isValidActivityRef(messageMode, reference) || !"0".equals(part[2]) && !"1".equals(part[2])) {
                    throw new IllegalArgumentException("Invalid activity-reference row.");
                }
                MessageMode mode = messageMode;
                String key = (mode == null ? MessageMode.NORMAL : mode).name()
                        + "|" + OperatorUtils.normalizeCallsigns(reference);
                // The key is program plus normalized reference, so the same reference under POTA
                // and under SOTA is allowed but a repeat under one program is not.
                if (!keys.add(key)) {
                    throw new IllegalArgumentException("Duplicate activity-reference row.");
                }
                // Only the two escapes \n and \t are turned back into a newline and a tab. Other
                // backslashes stay as they are.
                String label = part[3].replace("\\n", "\n").replace("\\t", "\t");
                baseId += 1L;
                entries.add(new ActivityReferenceEntry(baseId, key, mode.name(),
                        reference, label, "1".equals(part[2])));
            }
        }
        return entries;
    }

    public static boolean deleteRecursively(File file) {
        // Children are deleted depth-first, and deletion carries on after a failure so as much as
        // possible is removed. The directory itself is deleted only if every child went.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the directory cannot be read, and that is reported as a
            // failure without deleting anything.
            if (children == null) {
                return false;
            }
            boolean allDeleted = true;
            for (File child : children) {
                if (deleteRecursively(child) && allDeleted) {
                    allDeleted = true;
                } else {
                    allDeleted = false;
                }
            }
            return allDeleted && file.delete();
        }
        return file.delete();
    }

    public static ArrayList parseCallsignList(String input) {
        LinkedHashSet result = new LinkedHashSet<>();
        // Empty input gives an empty list. Longer than 65,536 characters is refused.
        if (input.isEmpty()) return new ArrayList<>();
        if (input.length() > 65_536) {
            RemoteDataLoader.throwIllegalMessage("Legacy callsign dictionary is too large.");
            return null;
        }
        // Rows are separated by newlines, and empty rows are skipped. Each row is normalized by
        // CallsignCache, and one invalid row aborts the whole list.
        for (String line : input.split("\\n", -1)) {
            if (line.isEmpty()) continue;
            String callsign = CallsignCache.normalizeCallsign(line);
            if (callsign.isEmpty()) {
                RemoteDataLoader.throwIllegalMessage("Invalid callsign row.");
                return null;
            }
            result.add(callsign);
            // The LinkedHashSet drops repeats and keeps first-seen order. More than 1,500 distinct
            // calls are refused.
            if (result.size() > 1_500) {
                RemoteDataLoader.throwIllegalMessage("Legacy callsign dictionary is unbounded.");
                return null;
            }
        }
        return new ArrayList<>(result);
    }

    public static RadioControl2 openQrpLabsRadio(UsbCatPort transport) {
        // The baud rate is changed only when it differs, which avoids resetting a port already at
        // 38,400.
        if (transport.baudRate != 38_400) {
            transport.setBaudRate(38_400);
        }
        // Two commands, so the reply is complete at its second semicolon.
        String identity = transport.sendAndRead(2, 800, "VN;OM;");
        String upper = identity.toUpperCase(Locale.US);
        // The reply is tested upper-cased. Either of the first two markers selects QmxRadio.
        // Otherwise the third marker selects QdxRadioProfile, and anything else is an I/O error.
        if (!upper.contains("QMX") && !upper.contains("OMQC")) {
            if (upper.contains("QDX")) {
                return new QdxRadioProfile(transport);
            }
            SpotClient.raiseIo("Serial radio did not identify itself as a QRP Labs QMX or QDX.");
            return null;
        }
        // Firmware details are parsed from the full, original-case identity reply.
        FirmwareVersion firmware = FirmwareVersion.parse(identity);
        return new QmxRadio(transport, identity, firmware, new NetworkGateway(18));
    }

    public static boolean isStrongSignal(RadioQso candidate) {
        return candidate != null && Double.isFinite(candidate.primaryScore) && candidate.primaryScore > 10.0;
    }

    /**
     * Tries a fast path first: 19,200 baud and address 0x5E. If that radio does not identify but
     * answers a frequency read, the frequency is thrown with the original error in a
     * CivFrequencyResponseException. Otherwise it scans every pair of BAUD_RATES and
     * CIV_ADDRESSES. If everything fails, an I/O error carrying the last failure as its cause is
     * raised.
     */
    public static RadioControl2 openIcomRadio(UsbCatPort transport) {
        // The radio calls below throw IOException without declaring it; the dead
        // throws let the catch clauses compile.
        try {
            RadioControl2 radio = null;
            boolean baudReady;
            try {
                if (false) throw (IOException) null;
                if (transport.baudRate != 19_200) {
                    transport.setBaudRate(19_200);
                }
                baudReady = true;
            } catch (IOException error) {
                baudReady = false;
            }
            // A failure to set the fast-path baud rate skips the fast path and goes straight to
            // the full scan.
            if (baudReady) {
                try {
                    if (false) throw (IOException) null;
                    radio = openCivIdentity(transport, 0x5E);
                } catch (IOException identityError) {
                    CivFrequencyResponseException frequencyResponse = null;
                    try {
                        if (false) throw (IOException) null;
                        try {
                            byte[] reply = new CivProtocol(transport, 0x5E, 0).exchange(0xB4, 3);
                            // A 6-byte reply starting with 3 is read as a frequency reply, so the
                            // radio is present but does not answer the identity command. Any other
                            // reply, or a probe failure, lets the full scan run.
                            if (reply.length == 6 && (reply[0] & 0xFF) == 3) {
                                long frequencyHz = CivProtocol.readFrequency(1, reply);
                                throw new CivFrequencyResponseException(frequencyHz, identityError);
                            }
                        } catch (CivFrequencyResponseException error) {
                            frequencyResponse = error;
                        }
                    } catch (IOException probeError) {
                        frequencyResponse = null;
                    }
                    if (frequencyResponse != null) {
                        throw frequencyResponse;
                    }
                }
            }
            if (radio == null) {
                IOException lastError = null;
                for (int i = 0; i < BAUD_RATES.length; i++) {
                    int baudRate = BAUD_RATES[i];
                    try {
                        if (false) throw (IOException) null;
                        if (transport.baudRate != baudRate) {
                            transport.setBaudRate(baudRate);
                        }
                    } catch (IOException error) {
                        lastError = error;
                        continue;
                    }
                    // Each baud rate is tried at every address, and the first identified radio is
                    // returned. A failed baud change skips that rate.
                    for (int j = 0; j < CIV_ADDRESSES.length; j++) {
                        try {
                            if (false) throw (IOException) null;
                            return openCivIdentity(transport, CIV_ADDRESSES[j]);
                        } catch (IOException error) {
                            lastError = error;
                        }
                    }
                }
                SpotClient.raiseIoWithCause("Serial transport did not return a supported Icom command 19 00 identity at a supported factory address and baud rate.",
                        lastError);
                return null;
            }
            return radio;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static long slotDuration(FtMode mode) {
        // Fixed per-mode values: 300 for FT2, 600 for FT4, and 900 for every other mode.
        if (mode == FtMode.FT2) return 300L;
        else return mode == FtMode.FT4 ? 600L : 900L;
    }

    public static final void dropFtsTriggers(Database database) {
        ListBuilder triggerNames = AlignmentWindow.newListBuilder();
        // All trigger names are read, and the cursor closed, before any trigger is dropped, so the
        // schema does not change while sqlite_master is being read.
        SqlStatement statement = database.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        Throwable failure = null;
        try {
            while (statement.moveToNext()) {
                triggerNames.add(statement.getString(0));
            }
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            OperatorUtils.closeFinally(statement, failure);
        }
        ListIterator iterator = AlignmentWindow.buildList(triggerNames).listIterator(0);
        while (true) {
            ListBuilderIterator builderIterator = (ListBuilderIterator) iterator;
            if (!builderIterator.hasNext()) {
                return;
            }
            String name = (String) builderIterator.next();
            // Only triggers whose names start with room_fts_content_sync_ are dropped. Other
            // triggers stay.
            if (name.startsWith("room_fts_content_sync_")) {
                Clock.execSQL(database, "DROP TRIGGER IF EXISTS ".concat(name));
            }
        }
    }

    public static void throwUninitialized(String propertyName) {
        String message = CodeUtils.concat("lateinit property ", propertyName, " has not been initialized");
        UninitializedPropertyAccessException error = new UninitializedPropertyAccessException(message);
        // Frames from this class are cut from the trace, so the top frame is the caller that
        // touched the property, for example "lateinit property db has not been initialized"
        // pointing at the caller.
        trimStackTrace(error, BelletoUtils.class.getName());
        throw error;
    }

    /** The builder with the two tails appended, as text. */
    private static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String formatFrequencyMhz(long frequencyHz) {
        // A zero or negative frequency means unknown and formats as "".
        if (frequencyHz <= 0L) {
            return "";
        }
        // Hz is divided by 10^6 and formatted with 6 decimals, so whole-Hz precision survives in
        // the MHz text.
        return Clock.formatDecimal(frequencyHz / 1E06, 6);
    }

    /**
     * Copies into an array sized by size() and adjusts if iteration gives a different count: more
     * elements grow the array, fewer trim it. An empty collection returns EMPTY_OBJECTS.
     */
    public static final Object[] toArray(Collection collection) {
        int size = collection.size();
        if (size != 0) {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result = new Object[size];
                int index = 0;
                while (true) {
                    int next = index + 1;
                    result[index] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        // Growth is about 1.5 times: with 4 slots full, (4 * 3 + 1) >>> 1 = 6. A
                        // result no larger than next means the int wrapped, so the size is capped
                        // near Integer.MAX_VALUE, and OutOfMemoryError is thrown when even that is
                        // too small.
                        int grown = next * 3 + 1 >>> 1;
                        if (grown <= next) {
                            grown = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, grown);
                    } else if (!iterator.hasNext()) {
                        // Fewer elements than size() reported gives an array trimmed to the count
                        // actually read.
                        return Arrays.copyOf(result, next);
                    }
                    index = next;
                }
            }
        }
        return EMPTY_OBJECTS;
    }

    /**
     * Null, empty or blank text gives fallback. Anything else comes back trimmed.
     */
    public static String trimmedOrDefault(String value, String fallback) {
        String trimmed;
        if (value == null) {
            trimmed = "";
        } else {
            trimmed = value.trim();
        }
        if (trimmed.isEmpty()) {
            return fallback;
        }
        return trimmed;
    }

    /**
     * Follows the Collection.toArray(T[]) contract. Elements go into target when they fit, with a
     * null marker after the last one when target has room. Otherwise a new array of target's
     * component type is made. Two elements into a length-5 target fill slots 0 and 1 and set slot
     * 2 to null.
     */
    public static final Object[] toTypedArray(Collection collection, Object[] target) {
        int size = collection.size();
        int index = 0;
        if (size == 0) {
            if (target.length > 0) {
                target[0] = null;
                return target;
            }
        } else {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result;
                // The target is reused only when it holds every element. Otherwise
                // Array.newInstance keeps the runtime element type, for example String[].
                if (size <= target.length) {
                    result = target;
                } else {
                    result = (Object[]) Array.newInstance(target.getClass().getComponentType(), size);
                }
                while (true) {
                    int next = index + 1;
                    result[index] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        int grown = next * 3 + 1 >>> 1;
                        if (grown <= next) {
                            grown = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, grown);
                    } else if (!iterator.hasNext()) {
                        // A reused target gets null just after the last element, the marker the
                        // toArray contract asks for.
                        if (result == target) {
                            target[next] = null;
                            return target;
                        }
                        return Arrays.copyOf(result, next);
                    }
                    index = next;
                }
            }
            if (target.length > 0) {
                target[0] = null;
            }
        }
        return target;
    }

    /**
     * A missing key gives "". A value is trimmed and upper-cased with Locale.US so comparisons
     * between records ignore case and padding.
     */
    public static String getUpperField(String key, Map map) {
        String s = (String) map.get(key);
        if (s == null) {
            return "";
        }
        return s.trim().toUpperCase(Locale.US);
    }

    /**
     * Writes profile data in the layout of the given version and returns false, having written
     * nothing, for an unknown version. The sectioned version builds three sections (dex table,
     * class lists, method data), writes a table of 16-byte entries, and then the payloads. The
     * other versions write their fixed layouts directly.
     */
    public static boolean writeProfileSegments(ByteArrayOutputStream baos, byte[] version, DexProfile[] profiles) {
        try {
            byte[] legacyVersion = AdifLotwUtils.LEGACY_VERSION;
            byte[] methodListVersion = AdifLotwUtils.METHOD_LIST_VERSION;
            byte[] sectionedVersion = AdifLotwUtils.SECTIONED_VERSION;
            if (Arrays.equals(version, sectionedVersion)) {
                ArrayList sections = new ArrayList<>(3);
                ArrayList payloads = new ArrayList<>(3);
                ProfileSection dexSection;
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    EncodingUtils.writeUInt16(buffer, profiles.length);
                    int expectedSize = 2;
                    for (DexProfile dex : profiles) {
                        EncodingUtils.writeUInt(buffer, dex.dexChecksum, 4);
                        EncodingUtils.writeUInt(buffer, dex.typeIdCount, 4);
                        EncodingUtils.writeUInt(buffer, dex.numMethodIds, 4);
                        String key = encodeProfileKey(dex.apkName, dex.dexName, sectionedVersion);
                        // Each dex table entry is 14 bytes (checksum 4, type-id count 4, method
                        // count 4, key length 2) plus the key bytes, after a 2-byte dex count.
                        expectedSize += 14;
                        int keyLength = key.getBytes(StandardCharsets.UTF_8).length;
                        EncodingUtils.writeUInt16(buffer, keyLength);
                        expectedSize += keyLength;
                        buffer.write(key.getBytes(StandardCharsets.UTF_8));
                    }
                    byte[] bytes = buffer.toByteArray();
                    if (expectedSize != bytes.length) {
                        throw new IllegalStateException("Expected size " + expectedSize + ", does not match actual size " + bytes.length);
                    }
                    dexSection = new ProfileSection(1, bytes, false);
                }
                sections.add(dexSection);
                ProfileSection classSection;
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    int expectedSize = 0;
                    for (int dexIndex = 0; dexIndex < profiles.length; dexIndex++) {
                        DexProfile dex = profiles[dexIndex];
                        EncodingUtils.writeUInt16(buffer, dexIndex);
                        // Each class block is 4 bytes for the dex index and class count, plus 2
                        // bytes per class delta.
                        expectedSize += 4;
                        EncodingUtils.writeUInt16(buffer, dex.classSetSize);
                        expectedSize += dex.classSetSize * 2;
                        int lastClass = 0;
                        for (int classIndex : dex.classes) {
                            EncodingUtils.writeUInt16(buffer, classIndex - lastClass);
                            lastClass = classIndex;
                        }
                    }
                    byte[] bytes = buffer.toByteArray();
                    if (expectedSize != bytes.length) {
                        throw new IllegalStateException("Expected size " + expectedSize + ", does not match actual size " + bytes.length);
                    }
                    classSection = new ProfileSection(3, bytes, true);
                }
                sections.add(classSection);
                ProfileSection methodSection;
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    int expectedSize = 0;
                    for (int dexIndex = 0; dexIndex < profiles.length; dexIndex++) {
                        DexProfile dex = profiles[dexIndex];
                        // The union of all method flags decides which bitmap planes
                        // writeClassFlags emits for this dex, and it is stored next to the bitmap
                        // so a reader knows how many planes follow.
                        int flagUnion = 0;
                        for (Object entry : dex.methods.entrySet()) {
                            flagUnion |= ((Integer) ((Map.Entry) entry).getValue()).intValue();
                        }
                        byte[] flagBytes;
                        try (ByteArrayOutputStream flagBuffer = new ByteArrayOutputStream()) {
                            writeClassFlags(flagBuffer, flagUnion, dex);
                            flagBytes = flagBuffer.toByteArray();
                        }
                        byte[] hotBytes;
                        try (ByteArrayOutputStream hotBuffer = new ByteArrayOutputStream()) {
                            writeHotClassDeltas(hotBuffer, dex);
                            hotBytes = hotBuffer.toByteArray();
                        }
                        EncodingUtils.writeUInt16(buffer, dexIndex);
                        // Each method line is a 2-byte dex index and a 4-byte length (the 6
                        // counted here), then lineLength bytes: the 2-byte flag union, the bitmap
                        // and the hot entries.
                        int lineLength = flagBytes.length + 2 + hotBytes.length;
                        expectedSize += 6;
                        EncodingUtils.writeUInt(buffer, lineLength, 4);
                        EncodingUtils.writeUInt16(buffer, flagUnion);
                        buffer.write(flagBytes);
                        buffer.write(hotBytes);
                        expectedSize += lineLength;
                    }
                    byte[] bytes = buffer.toByteArray();
                    if (expectedSize != bytes.length) {
                        throw new IllegalStateException("Expected size " + expectedSize + ", does not match actual size " + bytes.length);
                    }
                    methodSection = new ProfileSection(4, bytes, true);
                }
                sections.add(methodSection);
                // Payload offsets start at 12 plus 16 per section table entry, which is 60 for
                // three sections, and advance by each stored payload length.
                long offset = 12L + sections.size() * 16;
                EncodingUtils.writeUInt(baos, sections.size(), 4);
                for (int index = 0; index < sections.size(); index++) {
                    ProfileSection section = (ProfileSection) sections.get(index);
                    int type = section.type;
                    byte[] data = section.data;
                    long typeCode;
                    // Internal section types 1 to 5 are stored as type codes 0 to 4.
                    if (type == 1) {
                        typeCode = 0L;
                    } else if (type == 2) {
                        typeCode = 1L;
                    } else if (type == 3) {
                        typeCode = 2L;
                    } else if (type == 4) {
                        typeCode = 3L;
                    } else if (type == 5) {
                        typeCode = 4L;
                    } else {
                        throw null;
                    }
                    EncodingUtils.writeUInt(baos, typeCode, 4);
                    EncodingUtils.writeUInt(baos, offset, 4);
                    int length;
                    // Compressed sections record the compressed size and then the original size.
                    // Uncompressed sections record their size and a zero in the second field.
                    if (section.compressed) {
                        long uncompressedLength = data.length;
                        byte[] compressed = EncodingUtils.compress(data);
                        payloads.add(compressed);
                        EncodingUtils.writeUInt(baos, compressed.length, 4);
                        EncodingUtils.writeUInt(baos, uncompressedLength, 4);
                        length = compressed.length;
                    } else {
                        payloads.add(data);
                        EncodingUtils.writeUInt(baos, data.length, 4);
                        EncodingUtils.writeUInt(baos, 0L, 4);
                        length = data.length;
                    }
                    offset += (long) length;
                }
                for (int index = 0; index < payloads.size(); index++) {
                    baos.write((byte[]) payloads.get(index));
                }
            } else {
                byte[] compressedVersion = AdifLotwUtils.COMPRESSED_VERSION;
                if (Arrays.equals(version, compressedVersion)) {
                    // Header: a 1-byte dex count, the uncompressed body length and the compressed
                    // length, followed by the compressed body from buildProfileBytes.
                    byte[] body = buildProfileBytes(profiles, compressedVersion);
                    EncodingUtils.writeUInt(baos, profiles.length, 1);
                    EncodingUtils.writeUInt(baos, body.length, 4);
                    byte[] compressed = EncodingUtils.compress(body);
                    EncodingUtils.writeUInt(baos, compressed.length, 4);
                    baos.write(compressed);
                    return true;
                }
                // The method-list version writes, per dex, a header, the key, 4 bytes per method
                // (the absolute index and a zero), and then the absolute class indexes, not
                // deltas.
                if (Arrays.equals(version, methodListVersion)) {
                    EncodingUtils.writeUInt(baos, profiles.length, 1);
                    for (DexProfile dex : profiles) {
                        int methodBytes = dex.methods.size() * 4;
                        String key = encodeProfileKey(dex.apkName, dex.dexName, methodListVersion);
                        EncodingUtils.writeUInt16(baos, key.getBytes(StandardCharsets.UTF_8).length);
                        EncodingUtils.writeUInt16(baos, dex.classes.length);
                        EncodingUtils.writeUInt(baos, methodBytes, 4);
                        EncodingUtils.writeUInt(baos, dex.dexChecksum, 4);
                        baos.write(key.getBytes(StandardCharsets.UTF_8));
                        for (Object methodIndex : dex.methods.keySet()) {
                            EncodingUtils.writeUInt16(baos, (Integer) methodIndex);
                            EncodingUtils.writeUInt16(baos, 0);
                        }
                        for (int classIndex : dex.classes) {
                            EncodingUtils.writeUInt16(baos, classIndex);
                        }
                    }
                } else {
                    byte[] interleavedVersion = AdifLotwUtils.INTERLEAVED_VERSION;
                    if (Arrays.equals(version, interleavedVersion)) {
                        byte[] body = buildProfileBytes(profiles, interleavedVersion);
                        EncodingUtils.writeUInt(baos, profiles.length, 1);
                        EncodingUtils.writeUInt(baos, body.length, 4);
                        byte[] compressed = EncodingUtils.compress(body);
                        EncodingUtils.writeUInt(baos, compressed.length, 4);
                        baos.write(compressed);
                        return true;
                    }
                    // Any version other than the five handled here returns false with nothing
                    // written.
                    if (!Arrays.equals(version, legacyVersion)) {
                        return false;
                    }
                    // The legacy version uses a 2-byte dex count and 2 bytes per method index,
                    // with no zero padding, and then the absolute class indexes.
                    EncodingUtils.writeUInt16(baos, profiles.length);
                    for (DexProfile dex : profiles) {
                        TreeMap methods = dex.methods;
                        String key = encodeProfileKey(dex.apkName, dex.dexName, legacyVersion);
                        EncodingUtils.writeUInt16(baos, key.getBytes(StandardCharsets.UTF_8).length);
                        EncodingUtils.writeUInt16(baos, methods.size());
                        EncodingUtils.writeUInt16(baos, dex.classes.length);
                        EncodingUtils.writeUInt(baos, dex.dexChecksum, 4);
                        baos.write(key.getBytes(StandardCharsets.UTF_8));
                        for (Object methodIndex : methods.keySet()) {
                            EncodingUtils.writeUInt16(baos, (Integer) methodIndex);
                        }
                        for (int classIndex : dex.classes) {
                            EncodingUtils.writeUInt16(baos, classIndex);
                        }
                    }
                }
            }
            return true;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Returns the first non-empty value among keys in the given order, each looked up trimmed and
     * upper-cased through getTrimmedField. When all are empty, the result is "".
     */
    public static String firstNonEmpty(LinkedHashMap map, String... keys) {
        for (String key : keys) {
            String v = getTrimmedField(key, map);
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    /**
     * The current slot is used if its parity matches and nowMs is still within the start window,
     * which is the half window minus 400 ms. Otherwise the next slot of that parity is used. With
     * a 15000 ms period, nowMs 31000 in even slot 2 and a half window of 3000, the window ends at
     * 32600, so even gives 30000.
     */
    public static long alignToParity(FtMode mode, OperatorId target, long nowMs) {
        long slotStart = floorToSlot(nowMs, mode);
        OperatorId currentParity = parityOf(Math.floorDiv(slotStart, mode.periodMs));
        long slotEnd = getSlotHalfWindow(mode) + slotStart - Math.max(0L, 400L);
        return currentParity != target || nowMs > slotEnd
                ? nextSlotWithParity(mode, target, nowMs)
                : slotStart;
    }

    public static String buildApDecodeMessage(String caller, String detail, boolean apDecode,
                                              ApDecodeMode apMode, String ignoreText) {
        String suffix = detail == null ? "" : detail;
        if (ignoreText != null && !ignoreText.isEmpty()) {
            return ignoreText + ". Tap to manage the ignore instruction. " + suffix;
        } else if (apDecode && apMode == ApDecodeMode.MANUAL_CONFIRM) {
            return "Review AP decode from " + caller + " before starting a QSO. " + suffix;
        } else {
            // Display-only applies only to AP decodes with AP mode OFF or SHOW_ONLY. Normal
            // decodes, and AP decodes in other modes, get the automatic-QSO prompt. Ignore text
            // has precedence over every other case.
            return apDecode && (apMode == ApDecodeMode.OFF || apMode == ApDecodeMode.SHOW_ONLY)
                    ? "AP decode is display-only. ".concat(suffix)
                    : "Select " + caller + " for an automatic QSO. " + suffix;
        }
    }

    public static long getSlotHalfWindow(FtMode mode) {
        // The start window is the smallest of three-quarters of the period, the mode's maximum
        // start offset, and the transmission length plus guard. A 15000 ms period caps it at
        // 11250.
        long margin = Math.min(mode.periodMs * 3L / 4L, mode.maxStartOffsetMs());
        long decodeEnd = mode.txLengthMs() + mode.guardMs;
        return Math.min(margin, decodeEnd);
    }

    /**
     * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, leaves
     * methods that do not declare it. The RuntimeException return type lets callers write throw
     * sneakyThrow(e) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

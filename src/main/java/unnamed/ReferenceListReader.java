/*
 * Parses two reference-list CSV formats, a WWBOTA master list and a WWFF directory, into
 * unmodifiable lists of records. Each reader first checks the header and throws IOException if it
 * does not match. It then reads rows through LineReader, skipping lines flagged pending and rows
 * with too few fields. Coordinates that fail to parse become NaN, and only records whose isValid
 * passes are kept. Both readers cap the result at 100,000 records and pass an empty result to
 * Failures.raise. The split and trim helpers come in identical pairs, one of each per format.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class ReferenceListReader implements ContextKey {

    /**
     * Mapping null to an empty string lets Double.parseDouble throw NumberFormatException, which
     * the caller catches, leaving NaN.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static String trimOrEmptyValue(String value) {
        return value == null ? "" : value.trim();
    }

    // Splits one CSV line; quotes group a field and a doubled quote inside them stands for one quote.
    public static ArrayList splitCsvFields(String line) {
        ArrayList fields = new ArrayList();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;

        // Example: the line a,"b,c","say ""hi""" yields three fields: a, then b,c, then say "hi".
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '"') {
                // A doubled quote is read as a literal only inside quotes. Outside them, "" just
                // toggles quoting twice and adds nothing.
                if (quoted && index + 1 < line.length() && line.charAt(index + 1) == '"') {
                    field.append('"');
                    index++;
                } else {
                    quoted = !quoted;
                }
            } else if (character == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(character);
            }
        }

        // The last field is added after the loop. So an empty line gives one empty field, a
        // trailing comma gives a trailing empty field, and an unclosed quote puts the rest of the
        // line, commas included, into the last field.
        fields.add(field.toString());
        return fields;
    }

    /**
     * Splits exactly like splitCsvFields; it serves the WWFF header and rows.
     */
    public static ArrayList splitDirectoryFields(String line) {
        ArrayList fields = new ArrayList();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;

        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '"') {
                if (quoted && index + 1 < line.length() && line.charAt(index + 1) == '"') {
                    field.append('"');
                    index++;
                } else {
                    quoted = !quoted;
                }
            } else if (character == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(character);
            }
        }

        fields.add(field.toString());
        return fields;
    }

    public static List readWwbotaMasterList(InputStreamReader streamReader) throws IOException {
        ArrayList records = new ArrayList();

        // try-with-resources closes the LineReader even when a header or limit IOException is
        // thrown.
        try (LineReader reader = new LineReader(streamReader)) {
            PostTxRecovery headerRead = reader.readLine();
            // replace removes every U+FEFF byte order mark, not only a leading one, before
            // trimming.
            String header = headerRead != null ? headerRead.message.replace("\ufeff", "").trim() : "";
            // Upper-casing with Locale.US lets a lower-case header pass regardless of the device
            // locale. startsWith allows extra columns after LOCATOR, and a pending or missing
            // header is rejected.
            if (headerRead == null || headerRead.pending || !header.toUpperCase(Locale.US).startsWith("SCHEME,DXCC,REFERENCE,NAME,TYPE,LAT,LONG,LOCATOR")) {
                throw new IOException("WWBOTA master-list header is invalid");
            }
            while (true) {
                PostTxRecovery line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Lines that LineReader flags as pending are skipped without parsing.
                if (line.pending) {
                    continue;
                }
                ArrayList fields = splitCsvFields(line.message);
                // Rows with fewer than 8 fields are dropped silently; extra fields are ignored.
                if (fields.size() < 8) {
                    continue;
                }
                String scheme = (String) fields.get(0);
                String dxcc = (String) fields.get(1);
                String reference = (String) fields.get(2);
                String name = (String) fields.get(3);
                String type = (String) fields.get(4);
                // A blank or non-numeric coordinate stays NaN, and the record is still built.
                double latitude = Double.NaN;
                double longitude = Double.NaN;
                try {
                    latitude = Double.parseDouble(trimOrEmpty((String) fields.get(5)));
                } catch (NumberFormatException ignored) {
                }
                try {
                    longitude = Double.parseDouble(trimOrEmpty((String) fields.get(6)));
                } catch (NumberFormatException ignored) {
                }
                String locator = (String) fields.get(7);
                BunkerRecord record = new BunkerRecord(latitude, longitude, scheme, dxcc, reference, name, type, locator);
                if (record.isValid()) {
                    // The limit is checked before adding, so 100,000 valid records are accepted
                    // and the next valid one throws. Rows that fail isValid do not count toward
                    // the limit.
                    if (records.size() >= 100000) {
                        throw new IOException("WWBOTA master list exceeds reference limit");
                    }
                    records.add(record);
                }
            }
        }

        // An empty result goes to Failures.raise; if that call returns, null is returned.
        if (records.isEmpty()) {
            Failures.raise("WWBOTA master list is empty");
            return null;
        }
        // The result is copied into a list of exact size and wrapped as unmodifiable, so callers
        // cannot change it.
        ArrayList copy = new ArrayList(records.size());
        Iterator iterator = records.iterator();
        while (iterator.hasNext()) {
            copy.add(iterator.next());
        }
        return Collections.unmodifiableList(copy);
    }

    public static List readWwffDirectory(InputStreamReader streamReader) throws IOException {
        ArrayList records = new ArrayList();

        try (LineReader reader = new LineReader(streamReader)) {
            PostTxRecovery headerRead = reader.readLine();
            // A null or pending header becomes an empty list, which then fails the size check
            // below.
            List fields = headerRead != null && !headerRead.pending
                    ? splitDirectoryFields(headerRead.message.replace("\ufeff", ""))
                    : Collections.EMPTY_LIST;
            // The header needs at least 23 columns. Only columns 0, 1, 10 and 11 are checked by
            // name, trimmed and ignoring case.
            if (fields.size() < 23
                    || !"reference".equalsIgnoreCase(((String) fields.get(0)).trim())
                    || !"status".equalsIgnoreCase(((String) fields.get(1)).trim())
                    || !"latitude".equalsIgnoreCase(((String) fields.get(10)).trim())
                    || !"longitude".equalsIgnoreCase(((String) fields.get(11)).trim())) {
                throw new IOException("WWFF directory header is invalid");
            }
            while (true) {
                PostTxRecovery line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.pending) {
                    continue;
                }
                ArrayList fields2 = splitDirectoryFields(line.message);
                if (fields2.size() < 23) {
                    continue;
                }
                // Columns used: 0 to 4 are reference, status, name, continent and program; 9 is
                // approved; 10 and 11 are coordinates; 21 is grid; 22 is region. All other columns
                // are ignored.
                String reference = (String) fields2.get(0);
                String status = (String) fields2.get(1);
                String name = (String) fields2.get(2);
                String continent = (String) fields2.get(3);
                String program = (String) fields2.get(4);
                String grid = (String) fields2.get(21);
                String region = (String) fields2.get(22);
                String approved = (String) fields2.get(9);
                double latitude = Double.NaN;
                double longitude = Double.NaN;
                try {
                    // The same NaN fallback as in the WWBOTA reader applies to blank or
                    // non-numeric coordinates.
                    latitude = Double.parseDouble(trimOrEmptyValue((String) fields2.get(10)));
                } catch (NumberFormatException ignored) {
                }
                try {
                    longitude = Double.parseDouble(trimOrEmptyValue((String) fields2.get(11)));
                } catch (NumberFormatException ignored) {
                }
                WwffRecord record = new WwffRecord(reference, status, name, continent, program, grid, region, approved, latitude, longitude);
                if (record.isValid()) {
                    // The same 100,000 cap applies, counting only records that pass isValid.
                    if (records.size() >= 100000) {
                        throw new IOException("WWFF directory exceeds reference limit");
                    }
                    records.add(record);
                }
            }
        }

        // An empty directory goes to Failures.raise; if that call returns, null is returned.
        if (records.isEmpty()) {
            Failures.raise("WWFF directory is empty");
            return null;
        }
        // Returned as an unmodifiable copy, like the WWBOTA list.
        ArrayList copy = new ArrayList(records.size());
        Iterator iterator = records.iterator();
        while (iterator.hasNext()) {
            copy.add(iterator.next());
        }
        return Collections.unmodifiableList(copy);
    }
}

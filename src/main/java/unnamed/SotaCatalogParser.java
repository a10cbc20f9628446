package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the SOTA summit list (CSV). The file opens with a title line, then the header
 * (SummitCode, AssociationName, RegionName, SummitName, AltM, AltFt, ..., Longitude, Latitude,
 * Points, BonusPoints, ValidFrom, ValidTo, ActivationCount, ActivationDate, ActivationCall);
 * every valid summit row goes to the catalog writer.
 */
public final class SotaCatalogParser {
    /** A summit list with more rows than this is refused rather than stored in part. */
    public static final int MAX_SUMMITS = 400000;

    private SotaCatalogParser() {
    }

    /** An HTTP validator as it is sent: trimmed, and "" for null. */
    public static String normalizeHeader(String value) {
        return value == null ? "" : value.trim();
    }

    /** Parses the list into cache (the SOTA batch writer) and returns the number of rows added. */
    public static int parseSummits(InputStreamReader streamReader, ActionDispatcher cache) throws IOException {
        int count = 0;
        try (LineReader reader = new LineReader(streamReader)) {
            HashMap<String, Integer> columns = null;
            // The title line comes before the header, so the header is the first line that names
            // the summit code column.
            while (columns == null) {
                PostTxRecovery line = reader.readLine();
                if (line == null) {
                    throw new IOException("SOTA summit catalog header is missing");
                }
                if (line.pending) {
                    continue;
                }
                ArrayList header = ReferenceListReader.splitCsvFields(line.message.replace("\ufeff", ""));
                HashMap<String, Integer> found = new HashMap<>();
                for (int index = 0; index < header.size(); index++) {
                    found.put(((String) header.get(index)).trim().toLowerCase(Locale.US), index);
                }
                if (found.containsKey("summitcode")) {
                    columns = found;
                }
            }
            Integer codeCol = columns.get("summitcode");
            Integer latitudeCol = columns.get("latitude");
            Integer longitudeCol = columns.get("longitude");
            if (latitudeCol == null || longitudeCol == null) {
                throw new IOException("SOTA summit catalog header is invalid");
            }
            while (true) {
                PostTxRecovery line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.pending) {
                    continue;
                }
                ArrayList fields = ReferenceListReader.splitCsvFields(line.message);
                String reference = field(fields, codeCol).toUpperCase(Locale.US);
                if (reference.isEmpty()) {
                    continue;
                }
                SpotRecord6 record = new SpotRecord6(reference,
                        field(fields, columns.get("summitname")),
                        field(fields, columns.get("associationname")),
                        field(fields, columns.get("regionname")),
                        intField(fields, columns.get("altm")),
                        intField(fields, columns.get("altft")),
                        doubleField(fields, latitudeCol),
                        doubleField(fields, longitudeCol),
                        intField(fields, columns.get("points")),
                        intField(fields, columns.get("bonuspoints")),
                        SotaDates.epochDay(field(fields, columns.get("validfrom")), Long.MIN_VALUE),
                        SotaDates.epochDay(field(fields, columns.get("validto")), Long.MAX_VALUE),
                        intField(fields, columns.get("activationcount")),
                        field(fields, columns.get("activationdate")),
                        field(fields, columns.get("activationcall")));
                // The writer refuses invalid rows by throwing; they are skipped here instead, so
                // one bad row does not lose the whole list.
                if (!record.isValid()) {
                    continue;
                }
                if (count >= MAX_SUMMITS) {
                    throw new IOException("SOTA summit catalog exceeds summit limit");
                }
                cache.addSotaRow(record);
                count++;
            }
        }
        return count;
    }

    // A trimmed CSV field, or "" when the column is absent or the row is short.
    private static String field(ArrayList fields, Integer column) {
        if (column == null || column >= fields.size()) {
            return "";
        }
        String value = (String) fields.get(column);
        return value == null ? "" : value.trim();
    }

    private static int intField(ArrayList fields, Integer column) {
        String text = field(fields, column);
        try {
            return text.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double doubleField(ArrayList fields, Integer column) {
        try {
            return Double.parseDouble(field(fields, column));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}

/*
 * Reads records after any <eoh>, taking exactly the tag's length in characters as each value and
 * closing a record at <EOR>. Writes fields in the same form, leaving out empty values. sameQso
 * matches call, band, mode, date and the first four time digits.
 */
package localservers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** ADIF as the logbook stand-ins read and write it: records of <NAME:length>value fields. */
final class Adif {
    private Adif() {
    }

    /** The records after any header (<eoh>), each a map of upper-case field names to values. */
    static List<Map<String, String>> records(String text) {
        List<Map<String, String>> records = new ArrayList<>();
        int position = 0;
        int header = text.toLowerCase(Locale.US).indexOf("<eoh>");
        if (header >= 0) {
            position = header + 5;
        }
        Map<String, String> record = new LinkedHashMap<>();
        while (true) {
            int open = text.indexOf('<', position);
            if (open < 0) {
                break;
            }
            int close = text.indexOf('>', open);
            if (close < 0) {
                break;
            }
            String[] tag = text.substring(open + 1, close).split(":");
            String name = tag[0].trim().toUpperCase(Locale.US);
            if ("EOR".equals(name)) {
                if (!record.isEmpty()) {
                    records.add(record);
                }
                record = new LinkedHashMap<>();
                position = close + 1;
                continue;
            }
            int length = 0;
            if (tag.length > 1) {
                try {
                    length = Integer.parseInt(tag[1].trim());
                } catch (NumberFormatException unreadable) {
                    length = 0;
                }
            }
            int end = Math.min(text.length(), close + 1 + length);
            record.put(name, text.substring(close + 1, end));
            position = end;
        }
        return records;
    }

    static String field(String name, String value) {
        return value == null || value.isEmpty() ? "" : "<" + name + ":" + value.length() + ">" + value + " ";
    }

    static String record(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field(field.getKey(), field.getValue()));
        }
        return text.append("<EOR>\n").toString();
    }

    /** Two records are one QSO when call, band, mode and start (date and time to the minute) match. */
    static boolean sameQso(Map<String, String> a, Map<String, String> b) {
        return a.getOrDefault("CALL", "").equalsIgnoreCase(b.getOrDefault("CALL", ""))
                && a.getOrDefault("BAND", "").equalsIgnoreCase(b.getOrDefault("BAND", ""))
                && a.getOrDefault("MODE", "").equalsIgnoreCase(b.getOrDefault("MODE", ""))
                && a.getOrDefault("QSO_DATE", "").equals(b.getOrDefault("QSO_DATE", ""))
                && minute(a).equals(minute(b));
    }

    private static String minute(Map<String, String> record) {
        String time = record.getOrDefault("TIME_ON", record.getOrDefault("QSO_TIME", ""));
        time = time.replace(":", "").replace("Z", "");
        return time.length() >= 4 ? time.substring(0, 4) : time;
    }
}

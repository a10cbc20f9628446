package unnamed;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bounded list of daily forecasts, one {@link ForecastEntry} per calendar day ({@code date}),
 * ascending by date.
 */
public final class DateWindowList {

  public static final int NONE;

  public final List entries;

  static {
    NONE = 0;
    new DateWindowList(Collections.EMPTY_LIST);
  }

  public DateWindowList(List list) {
    ArrayList copy = new ArrayList(list.size());
    Iterator iterator = list.iterator();
    while (iterator.hasNext()) {
      CollectionHelpers.addNext(iterator, copy);
    }
    this.entries = Collections.unmodifiableList(copy);
  }

  /**
   * Builds the list from at most the first three objects of {@code body}. Entries whose
   * {@code date} is not a valid {@code yyyy-MM-dd} date are skipped; out-of-range or non-numeric
   * values become {@code -1}. Never throws on malformed input.
   */
  public static DateWindowList parse(JSONArray body) {
    // The TreeMap is keyed on the date text. Because yyyy-MM-dd sorts lexically in date order, the
    // result is ascending.
    TreeMap map = new TreeMap();
    // Only indexes 0 to 2 are read, so a skipped entry is not replaced by a later one.
    for (int i = 0; body != null && i < Math.min(3, body.length()); ++i) {
      JSONObject entry = body.optJSONObject(i);
      if (entry != null) {
        var date = entry.optString("date", "");
        var scale = parseBoundedInt(entry, "g", 5);
        var muf = parseBoundedInt(entry, "rMinor", 100);
        var fof2 = parseBoundedInt(entry, "rMajor", 100);
        var dayOfMonth = parseBoundedInt(entry, "s", 100);
        // The pattern checks only the shape. LocalDate.parse then rejects a well-formed but
        // impossible day.
        if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
          try {
            LocalDate.parse(date);
          } catch (DateTimeParseException e) {
            continue;
          }
          // Entries with a repeated date are combined by KeepFirstMerge.
          map.merge(date,
               new ForecastEntry(date, scale, muf, fof2, dayOfMonth),
               new KeepFirstMerge(1, date));
        }
      }
    }
    Collection values = map.values();
    ArrayList list = new ArrayList(values.size());
    Iterator iterator = values.iterator();
    while (iterator.hasNext()) {
      CollectionHelpers.addNext(iterator, list);
    }
    return new DateWindowList(Collections.unmodifiableList(list));
  }

  /** The value a missing or out-of-range forecast number is given. */
  public static final int sentinel = -1;

  /** parseBoundedInt under the name the forecast loader calls it by. */
  public static int readBoundedInt(JSONObject json, String key, int maxValue) {
    return parseBoundedInt(json, key, maxValue);
  }

  /** Returns the integer at {@code key} if it lies in {@code [0, maxValue]}, else {@code -1}. */
  public static int parseBoundedInt(JSONObject json, String key, int maxValue) {
    if (json != null) {
      try {
        // optString turns a JSON number into its text, so 3 parses but 3.5 throws and yields -1.
        int parsed = Integer.parseInt(json.optString(key, ""));
        if (parsed >= 0 && parsed <= maxValue) {
          return parsed;
        }
      } catch (NumberFormatException e) {
        // Not a number: fall through to the sentinel.
      }
    }
    return -1;
  }
}

/*
 * Immutable value summarising a spot window: a valid flag, a mode, a band, start and end times, a
 * count, and at most eight short tags. The factory of() fills these from a possibly null window, a
 * fallback band, an end time and a tag set. The constructor caps and cleans the tags. equals,
 * hashCode and toString cover all seven fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/** Summary of a spot window with at most eight tags of at most sixteen characters. */
public final class SpotMetadata extends RadioUtil {
  public final boolean valid;
  public final FtMode station;
  public final Band location;
  public final long startTime;
  public final long endTime;
  public final int count;
  public final List tags;

  public SpotMetadata(boolean valid, FtMode station, Band location, long startTime, long endTime, int count, ArrayList tags) {
    List repeatBounded = new ArrayList(8);
    // Only the first eight tags are kept; ten tags become eight.
    for (int i = 0; i < Math.min(8, tags.size()); i++) {
      String tag = (String) tags.get(i);
      // A null tag or one longer than sixteen characters is stored as "unknown", so the tag itself
      // is not dropped.
      if (tag == null || tag.length() > 16) {
        tag = "unknown";
      }
      repeatBounded.add(tag);
    }
    ArrayList list = new ArrayList(repeatBounded.size());
    int size = repeatBounded.size();
    for (int i = 0; i < size; ) {
      Object element = repeatBounded.get(i);
      i = CollectionHelpers.addAndAdvance(i, 1, element, list, element);
    }
    List deduplicated = Collections.unmodifiableList(list);
    this.valid = valid;
    this.station = station;
    this.location = location;
    this.startTime = startTime;
    this.endTime = endTime;
    this.count = count;
    this.tags = deduplicated;
  }

  /**
   * Go by position, not by name: the Band argument is the fallback location, the long becomes
   * endTime, the set supplies the tags and the boolean becomes valid.
   */
  public static SpotMetadata of(SpotWindow window, Band mode, long tags, LinkedHashSet location, boolean timestamp) {
    ArrayList list = new ArrayList(8);
    // An invalid summary gets no tags and a count of -1. A valid one counts the whole set, so
    // twelve tags give count 12 with only eight stored.
    if (timestamp) {
      for (String tag : (LinkedHashSet<String>) location) {
        if (list.size() == 8) break;
        if (tag == null || tag.length() > 16) tag = "unknown";
        list.add(tag);
      }
    }
    // A null window gives a null station and a start time of -1; location falls back to the Band
    // argument whenever the window or its band is null.
    return new SpotMetadata(
        timestamp,
        window == null ? null : window.mode,
        window == null || window.band == null ? mode : window.band,
        window == null ? -1L : window.startedMillis,
        tags,
        timestamp ? location.size() : -1,
        list);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SpotMetadata
        && valid == ((SpotMetadata) other).valid
        && count == ((SpotMetadata) other).count
        && startTime == ((SpotMetadata) other).startTime
        && endTime == ((SpotMetadata) other).endTime
        && Objects.equals(station, ((SpotMetadata) other).station)
        && Objects.equals(location, ((SpotMetadata) other).location)
        && Objects.equals(tags, ((SpotMetadata) other).tags);
  }

  @Override
  public int hashCode() {
    // Each field is folded in with multiplier 31, in the same field set that equals compares.
    int hash = (Boolean.hashCode(valid) * 31 + count) * 31;
    int withStart = hashCombine(startTime, hash, 31);
    int withEnd = hashCombine(endTime, withStart, 31);
    int withStation = (Objects.hashCode(station) + withEnd) * 31;
    int withLocation = (Objects.hashCode(location) + withStation) * 31;
    return Objects.hashCode(tags) + withLocation;
  }

  @Override
  public String toString() {
    final Object[] values = new Object[] {valid, station, location, startTime, endTime, count, tags};
    String[] names;
    // Field names are the letters a to g, matched to values by position, giving text such as
    // SpotMetadata[a=true, b=..., g=[...]].
    if ("a;b;c;d;e;f;g".length() == 0) {
        names = new String[0];
    } else {
        names = "a;b;c;d;e;f;g".split(";");
    }

    final StringBuilder sb = new StringBuilder(SpotMetadata.class.getSimpleName());
    sb.append("[");
    for (int i = 0; i < names.length; i++) {
        sb.append(names[i]).append("=").append(values[i]);
        if (i != names.length - 1) {
            sb.append(", ");
        }
    }
    sb.append("]");
    return sb.toString();
  }
}

package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable monitor/spot selection entry.
 */
public final class SpotEntry
  {
    /**
     * Kind given to every entry built by fromSpot.
     */
    public static final int KIND_SPOT     = 3;

    /** Hash of the entry's kind and identifying content. */
    public final long                      hash;
    public final int                       kind;
    public final String                    text;
    public final Candidate                 spot;
    public final List                      items;
    public final int                       bandwidth;
    public final int                       minScore;
    public final int                       maxScore;
    public final int                       priority;
    public final int                       depth;
    public final int                       retryCount;
    /** retryCount under the name the list adapter reads. */
    public final int                       retries;

    public SpotEntry (int kind, long hash, String text, Candidate spot, List items, int bandwidth,
                          int minScore, int maxScore, int priority, int depth, int retryCount)
      {
        this.kind       = kind;
        this.hash       = hash;
        this.text       = text;
        this.spot       = spot;
        // Items are copied into an unmodifiable list, so later changes to the caller's list do not
        // show. Null or empty becomes the shared empty list.
        this.items      = items == null || items.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(items));
        this.bandwidth  = bandwidth;
        this.minScore   = minScore;
        this.maxScore   = maxScore;
        this.priority   = priority;
        this.depth      = depth;
        this.retryCount = retryCount;
        this.retries    = retryCount;
      }

    /**
     * Builds a spot entry whose hash is derived from the spot's identifying fields.
     */
    public static SpotEntry fromSpot (Candidate spot, String decorationKey, List items)
      {
        // Every spot field listed here feeds the hash. A null spot hashes as "missing", so all
        // null-spot entries share one hash.
        String identity = spot == null ? "missing"
                : spot.qso + "|" + spot.timestamp + "|" + spot.active + "|" + spot.retries + "|" + spot.note + "|" + spot.text;

        // The "spot|" prefix keeps spot hash inputs apart from fromKey inputs, which start with a
        // number. The decorationKey becomes the text, and all numeric fields are 0.
        return new SpotEntry(KIND_SPOT, QrzLogbookPanel.hashString("spot|" + identity), decorationKey, spot, items,
            0, 0, 0, 0, 0, 0);
      }

    /** Builds an entry of the given kind keyed by its text. */
    public static SpotEntry fromKey (int kind, String key)
      {
        // Hash input is kind, "|", key. For example, kind 2 with key "x" gives "2|x", so one key
        // under two kinds differs.
        return new SpotEntry(kind, QrzLogbookPanel.hashString(kind + "|" + key), key, null,
            Collections.emptyList(), 0, 0, 0, 0, 0, 0);
      }

    /** A text line of the list (a header, a notice): fromKey under the name the panel calls. */
    public static SpotEntry message (int kind, String text)
      {
        return fromKey(kind, text);
      }

    /** A decode row with its parity mark and watch states: fromSpot under the panel's name. */
    public static SpotEntry decode (Candidate spot, String parity, List items)
      {
        return fromSpot(spot, parity, items);
      }
  }

/*
 * Holds the decoded spots of one receive window, together with its mode, start time, callsign and
 * band. The main constructor filters and tags the incoming spots and merges them into an
 * unmodifiable list. filterFor and withTiming return copies, built through the second constructor,
 * whose spots carry a timing snapshot only when it belongs to this window. summarize, describe and
 * countByType report counts by call type.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable, attributed list of decoded spots for one window.
 */
public final class SpotWindow
  {
    public final FtMode mode;
    public final long startedMillis;
    public final String callsign;
    public final Band band;
    public final List<Candidate> spots;
    // The same values under the names the receive path and the history read them by.
    public final List<Candidate> decodes;
    public final List<Candidate> candidates;
    public final List<Candidate> messages;
    public final long windowStart;
    public final long startMs;
    public final long timestamp;
    public final String label;

    public SpotWindow (FtMode mode, long startedMillis, String callsign,
                List<Candidate> spots, Band band)
      {
        this.mode = mode;
        this.startedMillis = startedMillis;
        this.callsign = callsign;
        this.band = band;
        // A null spots list is treated as empty.
        ArrayList<Candidate> rows = new ArrayList<>(spots == null ? 0
            : spots.size());

        if (spots != null)
          for (Candidate candidate : spots)
            if (candidate != null)
              rows.add(band == null ? candidate : candidate.withPrediction(band));

        ArrayList<Candidate> persisted = new ArrayList<>();
        // The merged list, not rows itself, becomes spots.
        AlignmentWindow.mergeInto(persisted, rows, 1);
        this.spots = Collections.unmodifiableList(persisted);
        this.decodes = this.spots;
        this.candidates = this.spots;
        this.messages = this.spots;
        this.windowStart = startedMillis;
        this.startMs = startedMillis;
        this.timestamp = startedMillis;
        this.label = callsign;
      }

    public SpotWindow (SpotWindow source, ArrayList<Candidate> spots)
      {
        this.mode = source.mode;
        this.startedMillis = source.startedMillis;
        this.callsign = source.callsign;
        this.band = source.band;
        // The list is wrapped, not copied, so later changes to the passed list show through;
        // filterFor passes a fresh list.
        this.spots = Collections.unmodifiableList(spots);
        this.decodes = this.spots;
        this.candidates = this.spots;
        this.messages = this.spots;
        this.windowStart = this.startedMillis;
        this.startMs = this.startedMillis;
        this.timestamp = this.startedMillis;
        this.label = this.callsign;
      }

    public static String summarize (ArrayList<SpotWindow> windows)
      {
        ArrayList<Candidate> spots = new ArrayList<>();
        int cq = 0, directed = 0, other = 0;

        // Example: windows of 3 and 2 spots give "History: 2 windows / 5 spots: " followed by the
        // type counts.
        for (SpotWindow w : windows)
          {
            spots.addAll(w.spots);
            cq += w.countByType(CallType.CQ);
            directed += w.countByType(CallType.DIRECTED);
            // Only three types are counted, so the counts can sum to less than the spot total when
            // other kinds occur.
            other += w.countByType(CallType.OTHER);
          }

        return new StringBuilder().append("History: ").append(windows.size()).append(" windows / ").append(spots.size()).append(" spots: ").append(cq).append(" CQ / ").append(directed).append(" directed / ").append(other).append(" other").toString();
      }

    public final int countByType (CallType type)
      {
        int count = 0;

        for (Candidate candidate : spots)
          if (candidate.kind == type)
            count++;

        return count;
      }

    public final String summary ()
      {
        // summary is describe under another name.
        return describe();
      }

    public final String describe ()
      {
        int actionable = 0;

        // Each spot counts once if isActionable; the suffix is appended only when at least one
        // spot does.
        for (Candidate candidate : spots)
          if (candidate.isActionable())
            actionable++;

        return new StringBuilder().append(spots.size()).append(" decoded: ").append(countByType(CallType.CQ)).append(" CQ / ").append(countByType(CallType.DIRECTED)).append(" directed / ").append(countByType(CallType.OTHER)).append(" other").append(actionable == 0 ? "" : CodeUtils.concatWithInt(actionable, " / ", " AP suspect")).toString();
      }


    /**
     * This window with its spots tied to the decode's timing snapshot; filterFor drops a snapshot
     * of another window.
     */
    public final SpotWindow withTiming (AudioInputStats timing)
      {
        return filterFor(timing);
      }

    /**
     * Returns a copy of this window whose spots reference the given stats when
     * they are valid and match this window's mode, start time and band, and
     * reference none otherwise.
     */
    public final SpotWindow filterFor (AudioInputStats selected)
      {
        AudioInputStats active = selected;

        // The snapshot is kept only if it is valid and its source and timestamp equal this
        // window's mode and start; e.g. a snapshot from a later window start becomes null.
        if (selected != null && (!selected.isValid() || selected.source != mode || selected.timestamp != startedMillis))
          active = null;

        // A band mismatch also drops it, but a null encoding or a null window band lets it pass.
        if (active != null && selected.encoding != null
              && band != null && selected.encoding != band)
          active = null;

        ArrayList<Candidate> copies = new ArrayList<>(spots.size());

        for (Candidate old : spots)
          {
            // Every field is copied except the timing, which becomes active (possibly null), so
            // the original candidates stay as they were.
            Candidate copy = new Candidate(old.qso, old.timestamp, old.primaryScore, old.secondaryScore, old.retries, old.text, old.kind, old.source, old.note, old.target, old.reference, old.label, old.tier, old.confidence, old.active, old.prediction, active);
            // linked is not a constructor argument, so it is carried over separately.
            copy.linked = old.linked;
            copies.add(copy);
          }

        return new SpotWindow(this, copies);
      }
  }

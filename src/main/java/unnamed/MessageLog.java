/*
 * Keeps one untyped list, items, whose content depends on how the object is used. The controller
 * constructor fills it with network constraint sources chosen by API level. The SpotWindow methods
 * keep it as a time-ordered history of decode windows. queueView and syncChildren use it as a
 * queue of views to lay out in order. The window methods are synchronized on the instance: append
 * merges into the last window when slot and session match, upsert merges into the newest matching
 * window anywhere, and dedupe filters an incoming window against the last one without storing it.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class MessageLog {
    public final ArrayList items;

    public MessageLog(RadioOperatingController controller) {
        // Fails at once with NullPointerException when controller is null.
        controller.getClass();
        String tag = ConstraintTracking.TAG;
        // The trackers, as RadioOperatingController(Context, RadioOperatingController) lays them
        // out: first the context, then the three route trackers (0, 1, 2) in second, third and
        // fifth, and the legacy network state tracker, below API 28 only, in fourth.
        ConstraintTracker operations = (ConstraintTracker) controller.second;
        ConstraintTracker state = (ConstraintTracker) controller.fourth;
        ConnectivityConstraint first = new ConnectivityConstraint(operations, 0);
        ConstraintTracker coordinator = (ConstraintTracker) controller.third;
        ConnectivityConstraint second = new ConnectivityConstraint(coordinator, 1);
        ConstraintTracker listener = (ConstraintTracker) controller.fifth;
        // Route constraints on the second, third and fifth trackers, with ids 0, 1 and 4; the list
        // must stay mutable because both branches below add to it.
        ArrayList list = AlignmentWindow.arrayListOf(new WorkConstraintSource[]{first, second, new ConnectivityConstraint(listener, 4)});
        // From API 28 a single ConnectivityManager-based controller replaces the four
        // tracker-based sources that older releases use.
        if (Build.VERSION.SDK_INT >= 28) {
            Object systemService = ((Context) controller.first).getSystemService("connectivity");
            systemService.getClass();
            ConnectivityManager manager = (ConnectivityManager) systemService;
            list.add(new ConnectivityConstraintController(manager));
        } else {
            // Below API 28 the legacy state tracker drives ids 2 and 3 and the not-roaming and
            // metered controllers; requireNonNull fails fast if the fourth slot is empty on these
            // releases.
            list.addAll(AlignmentWindow.listOf(new WorkConstraintSource[]{
                new ConnectivityConstraint(Objects.requireNonNull(state), 2),
                new ConnectivityConstraint(state, 3),
                new NetworkNotRoamingController(state),
                new NetworkMeteredController(state)}));
        }
        this.items = list;
    }

    /**
     * Newer's mode and start time win, and Decoder.mergeLines combines the callsigns. The spot
     * lists of both windows go into one new list, and newer's band is kept unless it is null, in
     * which case older's band is used.
     */
    public static SpotWindow mergeEntries(SpotWindow older, SpotWindow newer) {
        FtMode mode = newer.mode;
        long startedMillis = newer.startedMillis;
        String callsign = app.belleto.app.Decoder.mergeLines(older.callsign, newer.callsign);
        List olderSpots = older.spots;
        List newerSpots = newer.spots;
        ArrayList merged = new ArrayList<>();
        AlignmentWindow.mergeInto(merged, olderSpots, 1);
        ArrayList incoming = new ArrayList<>();
        AlignmentWindow.mergeInto(incoming, newerSpots, 1);
        AlignmentWindow.mergeInto(merged, incoming, 2);
        Band newerBand = newer.band;
        Band band = newerBand;
        if (newerBand == null) {
            band = older.band;
        }

        return new SpotWindow(mode, startedMillis, callsign, merged, band);
    }

    /**
     * Two windows share a session when their bands are the same reference (null equals null) and
     * their modes match.
     */
    public static boolean isSameSession(SpotWindow current, SpotWindow other) {
        Band otherBand;
        if (other == null) {
            otherBand = null;
        } else {
            otherBand = other.band;
        }

        return current.band == otherBand && current.mode == other.mode;
    }

    /**
     * Returns incoming unchanged unless the last stored window has the same start time and
     * session. In that case, actionable candidates whose text appeared as a non-actionable
     * candidate in that last window are dropped. Example: last holds a non-actionable "A", so an
     * actionable "A" in incoming is removed while a non-actionable "A" stays. The log is never
     * modified.
     */
    public synchronized SpotWindow dedupe(SpotWindow incoming) {
        if (incoming == null) {
            return null;
        } else if (this.items.isEmpty()) {
            return incoming;
        } else {
            ArrayList list = this.items;
            SpotWindow last = (SpotWindow) list.get(list.size() - 1);
            if (last.startedMillis == incoming.startedMillis && isSameSession(last, incoming)) {
                HashSet seen = new HashSet<>();
                for (Candidate candidate : (List<Candidate>) last.spots) {
                    if (!candidate.actionable()) {
                        seen.add(candidate.text);
                    }
                }

                ArrayList kept = new ArrayList<>();
                for (Candidate candidate : (List<Candidate>) incoming.spots) {
                    // skip actionable candidates already listed as non-actionable in the previous window
                    if (candidate.actionable() && seen.contains(candidate.text)) {
                        continue;
                    }
                    kept.add(candidate);
                }

                return new SpotWindow(incoming.mode, incoming.startedMillis, incoming.callsign, kept, incoming.band);
            } else {
                return incoming;
            }
        }
    }

    public void queueView(View view) {
        this.items.add(view);
    }

    /**
     * Children that are not queued are removed first, walking backwards so indices stay valid.
     * Each queued view is then moved to its queue index, being detached first from any parent,
     * since Android refuses to add a view that still has one. The queue is emptied at the end.
     */
    public void syncChildren(LinearLayout layout) {
        ArrayList views = this.items;
        HashSet wanted = new HashSet<>(views);

        int i;
        for (i = layout.getChildCount() - 1; i >= 0; --i) {
            if (!wanted.contains(layout.getChildAt(i))) {
                layout.removeViewAt(i);
            }
        }

        for (i = 0; i < views.size(); ++i) {
            View view = (View) views.get(i);
            // Example: queue [B, A] and children [A, B, C]. C is removed, B is moved to index 0,
            // and A is then already at index 1, so it stays.
            if (layout.indexOfChild(view) != i) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                layout.addView(view, i);
            }
        }

        views.clear();
    }

    /**
     * Minutes are clamped to 1..60, and the cutoff is in seconds: minutes 0 gives now minus 60 s,
     * and 90 gives now minus 3600 s. Entries that StaleEntryFilter matches against that cutoff are
     * removed.
     */
    public synchronized void pruneOlderThan(int minutes) {
        long cutoff = Clock.currentMillis.getAsLong() / 1000L - Math.max(1, Math.min(60, minutes)) * 60L;
        this.items.removeIf(new StaleEntryFilter(5, cutoff));
    }

    public synchronized String append(SpotWindow entry) {
        if (this.items.isEmpty()) {
            this.items.add(entry);
        } else {
            ArrayList list = this.items;
            SpotWindow last = (SpotWindow) list.get(list.size() - 1);
            // A window with the same mode, start time and session as the last one is folded into
            // it rather than added.
            if (last.mode == entry.mode && last.startedMillis == entry.startedMillis && isSameSession(last, entry)) {
                ArrayList current = this.items;
                current.set(current.size() - 1, mergeEntries(last, entry));
            } else {
                this.items.add(entry);
            }
        }

        ArrayList list = this.items;
        Band band = entry.band;

        // keep at most 20 windows per band and mode, counting from the newest
        int count = 0;
        // Walks from newest to oldest and counts windows with this band and mode. The 21st and
        // older ones are removed, and removing at i leaves the lower indices still to be visited
        // unchanged.
        for (int i = list.size() - 1; i >= 0; --i) {
            SpotWindow window = (SpotWindow) list.get(i);
            if ((window == null ? null : window.band) == band && window.mode == entry.mode && ++count > 20) {
                list.remove(i);
            }
        }

        ArrayList copy = new ArrayList<>(this.items);
        return SpotWindow.summarize(copy);
    }

    /**
     * Searches from the newest window backwards and merges into the first one with the same start
     * time and session. Without a match it falls back to append, which also applies the per-band
     * cap.
     */
    public synchronized void upsert(SpotWindow entry) {
        for (int i = this.items.size() - 1; i >= 0; --i) {
            SpotWindow existing = (SpotWindow) this.items.get(i);
            if (existing.startedMillis == entry.startedMillis && isSameSession(existing, entry)) {
                this.items.set(i, mergeEntries(existing, entry));
                return;
            }
        }

        this.append(entry);
    }

    /**
     * The clock argument is unused; the list starts empty.
     */
    public MessageLog(ClockSupplier clock) {
        this.items = new ArrayList<>();
    }

    /**
     * Every kind, including unlisted ones, starts with an empty list.
     */
    public MessageLog(int kind) {
        switch (kind) {
            case 1:
                this.items = new ArrayList<>();
                return;
            case 3:
                this.items = new ArrayList<>();
                return;
            case 5:
                this.items = new ArrayList<>();
                return;
            default:
                this.items = new ArrayList<>();
                return;
        }
    }
}

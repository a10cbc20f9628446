/*
 * Renders one page of at most 20 entries into a dialog. run clamps the shared page index and
 * writes it back, puts the formatter's text for the page into the summary, and, outside station
 * mode, adds a resume button for each suspended CoroutineJob on the page. It then scrolls to the
 * top, sets the dialog title with the item range, sets the page label and enables the previous and
 * next buttons. A caller can change pageIndexHolder[0] and run this again to move to another page.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.Collections;
import java.util.List;

public final class StationPageUpdater implements Runnable {
    public final DiagnosticMenu host;
    /**
     * A one-element array, so the clamped index written by run is visible to whoever holds the
     * same array.
     */
    public final int[] pageIndexHolder;
    public final int pageCount;
    public final List stations;
    public final TextView summaryView;
    public final ListFormatter formatter;
    public final LinearLayout listContainer;
    public final boolean stationMode;
    public final AlertDialog dialog;
    public final MaxHeightScrollView scrollView;
    public final int titleResId;
    public final TextView pageLabel;
    public final Button prevButton;
    public final Button nextButton;

    public StationPageUpdater(DiagnosticMenu host, int[] pageIndexHolder, int pageCount, List stations, TextView summaryView, ListFormatter formatter, LinearLayout listContainer, boolean stationMode, AlertDialog dialog, MaxHeightScrollView scrollView, int titleResId, TextView pageLabel, Button prevButton, Button nextButton) {
        this.host = host;
        this.pageIndexHolder = pageIndexHolder;
        this.pageCount = pageCount;
        this.stations = stations;
        this.summaryView = summaryView;
        this.formatter = formatter;
        this.listContainer = listContainer;
        this.stationMode = stationMode;
        this.dialog = dialog;
        this.scrollView = scrollView;
        this.titleResId = titleResId;
        this.pageLabel = pageLabel;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
    }

    @Override
    public final void run() {
        DiagnosticMenu host = this.host;
        Context activity = host.activity;
        // With pageCount 3, an index of 5 clamps to 2 and -1 clamps to 0. With pageCount 0 the min
        // gives -1 and the max lifts it to 0.
        int pageIndex = Math.max(0, Math.min(this.pageIndexHolder[0], this.pageCount - 1));
        this.pageIndexHolder[0] = pageIndex;
        // Page 2 of 45 entries starts at 40 and ends at 45.
        int startIndex = pageIndex * 20;
        int totalItems = this.stations.size();
        int endIndex = Math.min(totalItems, startIndex + 20);
        // An empty station list yields an empty page without calling subList, whatever the index.
        List page = this.stations.isEmpty() ? Collections.emptyList() : this.stations.subList(startIndex, endIndex);
        this.summaryView.setText(this.formatter.format(page));
        this.listContainer.removeAllViews();
        // Station mode shows only the summary text, with no buttons.
        if (!this.stationMode) {
            for (int i = startIndex; i < endIndex; i++) {
                Object entryObj = this.stations.get(i);
                // Entries that are not CoroutineJob objects, or are not SUSPENDED, get no button.
                if (!(entryObj instanceof CoroutineJob)) continue;
                CoroutineJob entry = (CoroutineJob) entryObj;
                FtMode mode = entry.mode;
                if (entry.state != ProgressState2.SUSPENDED) continue;
                Button button = host.createButton(R.string.qso_state_resume);
                // The same mode, band and queue the resume button's action checks (ActionClickListener kind 9).
                DecodeQueue queue = ((MainActivityBridge) ((ClockHost) ((ReceiveHostAdapter) host.host)
                        .activity.components.clockHost).bridge).activity.services.decodeQueue;
                MainActivity host2 = ((ReceiveHostAdapter) queue.receiveHost).activity;
                FtMode currentMode = ((ActivityBinding) host2.components.activityBinding).currentMode();
                Band currentBand = ((ClockHost) host2.components.clockHost).currentBand();
                boolean resumable = false;
                // An entry is resumable only if its mode equals the current mode, its band
                // matches, and resumeSuspended returns non-null. That call is made during
                // rendering, once for each suspended entry every time the page is drawn.
                if (entry.state == ProgressState2.SUSPENDED && mode == currentMode) {
                    Band entryBand = Band.fromName(entry.bandName);
                    // A band name that does not resolve counts as a match.
                    boolean bandMatches = entryBand == null || entryBand == currentBand;
                    if (!bandMatches) {
                        resumable = false;
                    } else {
                        resumable = ((QsoQueueManager) queue.qsoStore).resumeSuspended(entry, currentMode) != null;
                    }
                }
                // Entries that cannot be resumed still get a button, but it is disabled and uses
                // the unavailable label.
                int actionRes = resumable ? R.string.qso_state_resume : R.string.qso_state_resume_unavailable;
                // The label reads as text, then the mode label, then the direction label and
                // callsign when a callsign is present, then the suffix from withSpotSuffix.
                StringBuilder titleBuilder = new StringBuilder(entry.text);
                titleBuilder.append(" \u00b7 ").append(mode.label);
                String callsign = entry.callsign;
                if (!callsign.isEmpty()) {
                    titleBuilder.append(" \u00b7 ").append(entry.direction.label).append(' ').append(callsign);
                }
                AdifLotwUtils.withSpotSuffix(titleBuilder, entry.updatedMillis, entry.activityName);
                button.setText(activity.getString(actionRes, titleBuilder.toString()));
                button.setSingleLine(false);
                button.setEnabled(resumable);
                button.setOnClickListener(new ActionClickListener(host, this.dialog, entry, 9));
                this.listContainer.addView(button);
            }
        }

        this.scrollView.scrollTo(0, 0);

        String rangeText;
        if (this.stations.isEmpty()) {
            int emptyResId = this.stationMode ? R.string.station_state_no_stations : R.string.qso_state_no_qsos;
            rangeText = activity.getString(emptyResId);
        } else {
            // The range is shown 1-based: page 2 of 45 entries shows 41, 45 and 45.
            rangeText = activity.getString(R.string.station_state_range, startIndex + 1, endIndex, this.stations.size());
        }

        String title = activity.getString(R.string.station_state_title, activity.getString(this.titleResId), rangeText);
        this.dialog.setTitle(title);

        String pageText;
        if (!this.stations.isEmpty()) {
            pageText = activity.getString(R.string.station_state_page, pageIndex + 1, this.pageCount);
        } else {
            // For an empty list the page label repeats the no-items text.
            pageText = rangeText;
        }

        this.pageLabel.setText(pageText);

        boolean prevEnabled = pageIndex > 0;
        this.prevButton.setEnabled(prevEnabled);

        // With pageCount 3, index 1 enables next and index 2 disables it.
        boolean nextEnabled = pageIndex + 1 < this.pageCount;
        this.nextButton.setEnabled(nextEnabled);
    }
}

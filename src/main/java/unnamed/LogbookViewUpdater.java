/*
 * Rebuilds the logbook screen from the current QSO list. It updates the summary, marks the tab and
 * filter buttons, filters QSOs by the selected filter and the search text, fills the QSO or
 * activation list, rebuilds the action row, and may log a timing line. The one-element array
 * fields are holders read at index 0, so each run uses the tab, filter, action and timing values
 * current when it runs. perfRequested and perfTimings are reset at the end. visibleQsos and
 * visibleActivations are cleared and refilled in place, not replaced, and the adapter is notified
 * afterwards.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LogbookViewUpdater implements Runnable {
    public final LogbookView view;
    public final TextView summaryView;
    public final ArrayList qsos;
    public final int[] counts;
    public final EditText searchField;
    public final int[] tabFlags;
    public final HorizontalScrollView filterScroll;
    public final Button qsoTabButton;
    public final Button activationsTabButton;
    public final Button resetButton;
    public final Button allButton;
    public final String[] selectedFilter;
    public final Button sessionButton;
    public final Activation sessionRecord;
    public final Button normalButton;
    public final LinkedHashMap programButtons;
    public final ArrayList visibleQsos;
    public final TextView countView;
    public final ArrayList visibleActivations;
    public final ArrayList activationGroups;
    public final ListView listView;
    public final LinearLayout actionRow;
    public final Runnable[] manageAction;
    public final boolean[] perfRequested;
    public final long[] perfTimings;

    public LogbookViewUpdater(LogbookView view, TextView summaryView, ArrayList qsos, int[] counts, EditText searchField,
            int[] tabFlags, HorizontalScrollView filterScroll, Button qsoTabButton, Button activationsTabButton,
            Button resetButton, Button allButton, String[] selectedFilter, Button sessionButton,
            Activation sessionRecord, Button normalButton, LinkedHashMap programButtons,
            ArrayList visibleQsos, TextView countView, ArrayList visibleActivations, ArrayList activationGroups,
            ListView listView, LinearLayout actionRow, Runnable[] manageAction, boolean[] perfRequested,
            long[] perfTimings) {
        this.view = view;
        this.summaryView = summaryView;
        this.qsos = qsos;
        this.counts = counts;
        this.searchField = searchField;
        this.tabFlags = tabFlags;
        this.filterScroll = filterScroll;
        this.qsoTabButton = qsoTabButton;
        this.activationsTabButton = activationsTabButton;
        this.resetButton = resetButton;
        this.allButton = allButton;
        this.selectedFilter = selectedFilter;
        this.sessionButton = sessionButton;
        this.sessionRecord = sessionRecord;
        this.normalButton = normalButton;
        this.programButtons = programButtons;
        this.visibleQsos = visibleQsos;
        this.countView = countView;
        this.visibleActivations = visibleActivations;
        this.activationGroups = activationGroups;
        this.listView = listView;
        this.actionRow = actionRow;
        this.manageAction = manageAction;
        this.perfRequested = perfRequested;
        this.perfTimings = perfTimings;
    }

    @Override
    public final void run() {
        Context context = (Activity) view.host;
        ActivityBinding presenter = (ActivityBinding) view.presenter;
        // Start of the preparation time that may be logged at the end.
        long requestedAt = Clock.elapsedMillis();
        String total = view.summaryText(qsos.size(), counts[0]);
        summaryView.setText(total);
        String query = searchField.getText().toString();
        // Tab 0 lists single QSOs, any other tab lists activations.
        boolean qsoTab = tabFlags[0] == 0;
        filterScroll.setVisibility(qsoTab ? View.VISIBLE : View.GONE);
        view.setButtonSelected(qsoTabButton, qsoTab);
        view.setButtonSelected(activationsTabButton, !qsoTab);
        view.setButtonSelected(resetButton, false);
        // All is marked only for an empty filter. The session button exists only when
        // sessionButton is set, and it is marked when the filter is "SESSION:" followed by that
        // activation's name.
        view.setButtonSelected(allButton, selectedFilter[0].isEmpty());
        if (sessionButton != null) {
            view.setButtonSelected(sessionButton, (
                    "SESSION:" + sessionRecord.name).equals(selectedFilter[0]));
        }
        view.setButtonSelected(normalButton, "NORMAL".equals(selectedFilter[0]));
        // Each program button is marked when its ProgramId's id string equals the filter.
        for (Map.Entry entry
                : (Set<Map.Entry>) programButtons.entrySet()) {
            view.setButtonSelected(
                    (Button) entry.getValue(), ((ProgramId) entry.getKey()).id
                            .equals(selectedFilter[0]));
        }
        visibleQsos.clear();
        String filter = selectedFilter[0];
        ArrayList matchingQsos = new ArrayList<>();
        // The search text is trimmed and upper-cased with Locale.US. An empty result lets every
        // QSO that passes the filter through.
        String normalizedQuery = query == null ? "" : query.trim().toUpperCase(Locale.US);
        int size = qsos.size();
        for (int index = 0; index < size; index++) {
            QsoRecord2 qso = (QsoRecord2) qsos.get(index);
            // Null entries in the list are skipped instead of failing.
            if (qso == null) {
                continue;
            }
            boolean included;
            // A null or empty filter takes every QSO. "SESSION:" plus an id takes QSOs whose
            // sessionId equals the text after the 8-character prefix, so "SESSION:abc" keeps
            // sessionId "abc". "NORMAL" takes QSOs without a program. Any other value is parsed as
            // a ProgramId and takes QSOs with a reference to that program.
            if (filter == null || filter.isEmpty()) {
                included = true;
            } else if (filter.startsWith("SESSION:")) {
                included = qso.sessionId.equals(filter.substring(8));
            } else if ("NORMAL".equals(filter)) {
                included = !qso.hasProgram();
            } else {
                ProgramId program = null;
                try {
                    program = ProgramId.parse(filter);
                } catch (IllegalArgumentException ignored) {
                    // Unknown filter ids match nothing.
                }
                included = false;
                if (program != null) {
                    Iterator iterator = qso.programRefs.iterator();
                    while (iterator.hasNext()) {
                        if (program.equals(((QsoActivityReference) iterator.next()).program)) {
                            included = true;
                            break;
                        }
                    }
                }
            }
            if (included && (normalizedQuery.isEmpty() || LogbookView.matchesQuery(qso, normalizedQuery))) {
                matchingQsos.add(qso);
            }
        }
        // Matches go in a separate list and are added in one call after the clear above.
        visibleQsos.addAll(matchingQsos);
        // visibleQsos is filled on both tabs because the Manage button uses it, but only the QSO
        // tab shows its count. The activation tab groups all QSOs with the raw, unnormalized
        // search text and does not pass the selected filter.
        if (qsoTab) {
            countView.setText(context.getResources().getQuantityString(
                    R.plurals.logbook_qsos_shown,
                    visibleQsos.size(),
                    visibleQsos.size()));
            visibleActivations.clear();
        } else {
            ArrayList filteredActivations
                    = LogbookView.groupQsos(qsos, activationGroups, query);
            countView.setText(context.getResources().getQuantityString(
                    R.plurals.logbook_activations_shown,
                    filteredActivations.size(),
                    filteredActivations.size()));
            visibleActivations.clear();
            visibleActivations.addAll(filteredActivations);
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        LinearLayout manageButtons = actionRow;
        // The row is emptied and rebuilt on every run, so its buttons follow the current tab. Add,
        // Export and Map appear only on the QSO tab, and Manage appears on both.
        manageButtons.removeAllViews();
        if (qsoTab) {
            Button add = new Button(context);
            add.setText(R.string.logbook_add_qso);
            add.setTag("logbook-add-qso");
            add.setContentDescription(context.getString(
                    R.string.logbook_add_qso_description));
            add.setOnClickListener(new ActionClickListener6(7, view, manageAction));
            view.styleActionButton(add, 1);
            manageButtons.addView(add);
            Button export = new Button(context);
            export.setText(R.string.logbook_export_shown);
            // Export is disabled when no QSO is shown. It receives visibleQsos itself, the same
            // list that later runs clear and refill.
            export.setEnabled(!visibleQsos.isEmpty());
            export.setOnClickListener(new LogbookActions(view,
                    visibleQsos, 0));
            view.styleActionButton(export, 1);
            manageButtons.addView(export);
            // Map shows the shown QSOs' grid squares on the logbook map.
            Button map = new Button(context);
            map.setText(R.string.logbook_map);
            map.setTag("logbook-map");
            // The lambda reads visibleQsos when clicked, so the map shows the list as the latest
            // run left it.
            map.setOnClickListener(clicked -> view.map.showMap(visibleQsos));
            view.styleActionButton(map, 1);
            manageButtons.addView(map);
        }
        // manageAction[0] is read once here, so this button keeps the action current at this run.
        // The Add button instead receives the whole array.
        Runnable manage = manageAction[0];
        Button manageButton = new Button(context);
        manageButton.setText(R.string.manage);
        manageButton.setTag("logbook-manage");
        manageButton.setContentDescription(context.getString(
                R.string.logbook_manage_description));
        manageButton.setOnClickListener(
                new LogbookActions(view,
                        visibleQsos,
                        manage));
        view.styleActionButton(manageButton, 2);
        manageButtons.addView(manageButton);
        long completedAt = Clock.elapsedMillis();
        // Negative differences are clamped to 0. A run of 20 ms is logged, and so is any run when
        // an open was requested; a 10 ms refresh is not. The line carries the operation, the
        // snapshot time from perfTimings[0], the preparation time, the total and visible counts,
        // and the tab.
        long preparationMs = Math.max(
                0L, completedAt - requestedAt);
        if (preparationMs >= 16L || perfRequested[0]) {
            StringBuilder text = new StringBuilder(
                    "QSO_LOG_PERF|operation=")
                    .append(perfRequested[0]
                            ? "open" : "refresh");
            text.append("|snapshotMs=").append(perfTimings[0]);
            CodeUtils.appendLong(text, "|prepareMs=", preparationMs, "|entries=");
            presenter.logEvent(text.append(qsos.size())
                    .append("|visible=")
                    .append(visibleQsos.size())
                    .append("|tab=")
                    .append(qsoTab
                                    ? "qsos" : "activations")
                    .toString());
        }
        // After this reset the next run logs as a refresh with a snapshot time of 0, unless the
        // holders are set again first.
        perfRequested[0] = false;
        perfTimings[0] = 0L;
    }
}

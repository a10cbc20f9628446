/*
 * Backs a list that shows either filtered QSOs or activation groups, chosen by the first slot of
 * the shared mode array. That slot is read on every call, so a change made by the array's owner
 * takes effect at the next refresh. An empty list still yields one row: getCount reports 1,
 * getItem returns null and getView returns a heading. The host LogbookView binds QSO rows, each
 * with its own action objects. Each activation row is built fresh as a card with a title, a
 * program badge, a time range, counts and two buttons.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Locale;

public final class ActivationListAdapter extends BaseAdapter {
    public final LogbookView host;
    /**
     * One-element holder shared with the caller; only mode[0] is read, and 0 means QSOs.
     */
    public final int[] mode;
    public final ArrayList<QsoRecord2> filteredQsos;
    public final ArrayList<ActivationGroup> activations;
    /**
     * Handed to the per-row action objects. Activation cards use only activationActions[0], and
     * QSO rows are given activationActions as well.
     */
    public final Runnable[] qsoActions;
    public final Runnable[] activationActions;

    public ActivationListAdapter(LogbookView host, int[] mode, ArrayList<QsoRecord2> filteredQsos,
                          ArrayList<ActivationGroup> activations,
                          Runnable[] activationActions, Runnable[] qsoActions) {
        this.host = host;
        this.mode = mode;
        this.filteredQsos = filteredQsos;
        this.activations = activations;
        this.activationActions = activationActions;
        this.qsoActions = qsoActions;
    }

    // Mode 0 lists QSOs; any other mode lists activations.
    @Override public int getCount() { return mode[0] == 0 ? Math.max(1, filteredQsos.size()) : Math.max(1, activations.size()); }

    /**
     * Returns null for the placeholder row; otherwise position must be a valid index into the list
     * for the current mode.
     */
    @Override public Object getItem(int position) { if (mode[0] == 0) { return filteredQsos.isEmpty() ? null : filteredQsos.get(position); } return activations.isEmpty() ? null : activations.get(position); }

    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        LogbookView view = host;
        // The host's own host must be an Activity; it supplies the strings, the drawables and the
        // dp conversions below.
        Activity activity = (Activity) view.host;
        if (mode[0] == 0) {
            if (filteredQsos.isEmpty()) { return view.createHeading("No QSOs match these filters."); }
            QsoRecord2 record = filteredQsos.get(position);
            // New action objects are made each time a row is bound, so they refer to the record at
            // this position.
            TaskRunnable4 actions = new TaskRunnable4(filteredQsos, record, qsoActions, 17);
            ResultHandler copyCall = new ResultHandler(filteredQsos, record, activationActions, 5);
            return view.bindQsoRow(record, actions, copyCall, convertView);
        }
        if (activations.isEmpty()) { return view.createHeading(activity.getString(R.string.logbook_no_matching_activations)); }
        ActivationGroup group = activations.get(position);
        Runnable actions = activationActions[0];
        // convertView is not reused here; every activation row is a new view tree.
        LinearLayout row = view.newColumn();
        row.setPadding(DisplayUtils.dp(activity, 13), DisplayUtils.dp(activity, 11), DisplayUtils.dp(activity, 13), DisplayUtils.dp(activity, 11));
        GradientDrawable background = new GradientDrawable(); background.setColor(view.theme.cardBackground); background.setCornerRadius(DisplayUtils.dp(activity, 10)); background.setStroke(DisplayUtils.dp(activity, 1), view.theme.border);
        row.setBackground(background);
        row.setClickable(true); row.setFocusable(true);
        String identity = group.name;
        AbstractCollection<String> refs = group.modes;
        AbstractCollection<String> grids = group.grids;
        ProgramId source = group.source;
        String program = group.label;
        ArrayList<QsoRecord2> records = group.entries;
        row.setTag("activation-log-card:" + identity);
        LinearLayout titleRow = new LinearLayout(activity); titleRow.setOrientation(LinearLayout.HORIZONTAL); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        String displayName = group.notes.isEmpty() ? program : group.notes;
        TextView title = view.createTextView(displayName); title.setTextSize(20); title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // The icon is added only when a non-zero resource is found for the program. POTA is tinted
        // green, and every other program gets the warning color.
        int programIcon = Clock.iconResource(ActivationPrograms.findByKey(source));
        if (programIcon != 0) {
            int tint = ProgramId.POTA.equals(source) ? view.theme.green : view.theme.warning;
            Drawable drawable = activity.getDrawable(programIcon);
            // mutate keeps the tint from changing other users of the same drawable. Explicit 16 dp
            // bounds are set because setCompoundDrawablesRelative draws with the bounds already on
            // the drawable.
            if (drawable != null) { drawable = drawable.mutate(); drawable.setTint(tint); int size = DisplayUtils.dp(activity, 16); drawable.setBounds(0, 0, size, size); }
            title.setCompoundDrawablesRelative(drawable, null, null, null);
            title.setCompoundDrawablePadding(DisplayUtils.dp(activity, 8));
        }
        // Zero width with weight 1 lets the title take the leftover space, which pushes the badge
        // to the end of the row.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView badge = view.createTextView(program.toUpperCase(Locale.US));
        badge.setTextColor(ProgramId.POTA.equals(source) ? view.theme.green : view.theme.warning);
        badge.setTypeface(Typeface.DEFAULT_BOLD); badge.setTextSize(12); titleRow.addView(badge);
        row.addView(titleRow);
        // The date of the first QSO, then the first and last times as a range ending in Z.
        TextView dateTime = view.createTextView(DateUtils.format(DateUtils.dateFormatter, group.firstTime) + "  \u00b7  " + DateUtils.format(DateUtils.colonTimeFormatter, group.firstTime) + "\u2013" + DateUtils.format(DateUtils.colonTimeFormatter, group.lastTime) + "Z");
        dateTime.setTextColor(view.theme.secondaryText); dateTime.setTextSize(13); dateTime.setPadding(0, DisplayUtils.dp(activity, 4), 0, DisplayUtils.dp(activity, 2)); row.addView(dateTime);
        // For example, 3 records from 2 callsigns give 3 QSOs  ·  2 unique calls; a single record
        // drops the s from QSO.
        StringBuilder meta = new StringBuilder(records.size() + " QSO" + (records.size() == 1 ? "" : "s") + "  \u00b7  " + group.calls.size() + " unique calls");
        // Grids, then the group's modes collection, are each appended comma-joined, and only when
        // non-empty.
        if (!grids.isEmpty()) meta.append("  \u00b7  ").append(String.join(", ", grids));
        if (!refs.isEmpty()) meta.append("  \u00b7  ").append(String.join(", ", refs));
        TextView subtitle = view.createTextView(meta.toString()); subtitle.setTextSize(14); row.addView(subtitle);
        LinearLayout actionRow = view.newRow(); actionRow.setPadding(0, DisplayUtils.dp(activity, 7), 0, 0);
        // Export is disabled when the group has no records.
        Button adif = new Button(activity); adif.setText(R.string.logbook_export_adif); adif.setTag("activation-export:" + identity); adif.setEnabled(!records.isEmpty()); adif.setOnClickListener(new ActivityLauncherListener(view, group, 1)); view.styleActionButton(adif, 1);
        // The button and the card share the listener type and the action; the last argument tells
        // them apart, 0 here and 1 for the card.
        Button qsos = new Button(activity); qsos.setText(R.string.logbook_view_qsos); qsos.setTag("activation-view:" + identity); qsos.setOnClickListener(new ActionClickListener2(view, group, actions, 0)); view.styleActionButton(qsos, 2);
        actionRow.addView(adif); actionRow.addView(qsos); row.addView(actionRow);
        row.setOnClickListener(new ActionClickListener2(view, group, actions, 1));
        row.setContentDescription(program + " activation " + group.notes + ", " + records.size() + " QSOs. Tap to view or use Export ADIF.");
        // Replaces the padding set when the card was created, which grows the bottom inset from 11
        // dp to 20 dp.
        row.setPadding(DisplayUtils.dp(activity, 13), DisplayUtils.dp(activity, 11), DisplayUtils.dp(activity, 13), DisplayUtils.dp(activity, 20));
        return row;
    }
}

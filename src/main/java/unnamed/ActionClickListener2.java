package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.belleto.app.R;

import java.util.ArrayList;

/**
 * "View QSOs" of an activation card in the logbook (ActivationListAdapter): the button (variant 0)
 * and the card tap (variant 1) both open the activation's QSOs, each row bound as the QSO list
 * binds it, with the list's reload as the follow-up after a row changes.
 */
public class ActionClickListener2 implements View.OnClickListener {
    public final LogbookView view;
    public final ActivationGroup group;
    public final Runnable reload;
    public final int variant;

    public ActionClickListener2(LogbookView view, ActivationGroup group, Runnable reload, int variant) {
        this.view = view;
        this.group = group;
        this.reload = reload;
        this.variant = variant;
    }

    @Override
    public void onClick(View clicked) {
        Activity activity = (Activity) view.host;
        LinearLayout rows = view.newColumn();
        Runnable[] refresh = {reload};
        ArrayList entries = new ArrayList(group.entries);
        if (entries.isEmpty()) {
            rows.addView(view.createHeading("No QSOs in this activation."));
        }
        for (Object entry : entries) {
            QsoRecord2 record = (QsoRecord2) entry;
            rows.addView(view.bindQsoRow(record, new TaskRunnable4(group.entries, record, refresh, 17),
                    new ResultHandler(group.entries, record, refresh, 5), null));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        String title = group.notes.isEmpty() ? group.label : group.label + " \u00b7 " + group.notes;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton(R.string.action_close, null)
                .create();
        view.dialogScope().showTracked(dialog, new NoOpRunnable(), new NoOpRunnable());
    }
}

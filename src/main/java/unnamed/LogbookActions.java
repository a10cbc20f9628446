/*
 * Handles clicks for logbook controls, choosing one of two actions by kind. One action hands the
 * held item list to the presenter's ADIF export under the "filtered" label. The other builds a
 * Manage Logs dialog with three parts: export buttons, import and restore buttons, and clear
 * buttons. Export and clear buttons show entry counts and are disabled when their list is empty.
 * The dialog's own export-shown button is another instance of this class over the same items, and
 * the clear listeners receive onDone so the logbook can reload after a clear.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.List;

public final class LogbookActions implements View.OnClickListener {
    /**
     * Kind 1 builds the Manage Logs dialog. Every other value exports items as "filtered",
     * including 0 and the 2 used by the dialog's export-shown button.
     */
    public final int kind;
    public final LogbookView host;
    /**
     * The list the export-shown button exports, and whose emptiness disables that button. Kinds
     * other than 1 export this list directly.
     */
    public final ArrayList items;
    /** What runs once a clear from the Manage Logs dialog is done (the logbook's reload). */
    public final Runnable onDone;

    /**
     * Leaves onDone null, so a dialog opened through this form hands null to both clear listeners.
     */
    public LogbookActions(LogbookView host, ArrayList items, int i) {
        kind = i;
        this.host = host;
        this.items = items;
        this.onDone = null;
    }

    /** This form always selects kind 1; r runs after a clear. */
    public LogbookActions(LogbookView host, ArrayList items, Runnable r) {
        kind = 1;
        this.host = host;
        this.items = items;
        this.onDone = r;
    }

    @Override
    public final void onClick(View view) {
        int i = kind;
        ArrayList items = this.items;
        LogbookView v = this.host;
        switch (i) {
            case 0: {
                ((ActivityBinding) v.presenter).exportAdif(items, "filtered");
                return;
            }
            case 1: {
                // The host's owner, host and presenter fields are cast to concrete types here. A
                // host wired with other types throws ClassCastException on the first click.
                RuntimeServiceHub n = (RuntimeServiceHub) v.owner;
                // Column that collects every row of the dialog. Children appear in addView order,
                // not in the order they are created.
                LinearLayout context = v.newColumn();
                Context context1 = (Activity) v.host;
                context.setPadding(
                        DensityUtil.dp(context1, 12),
                        DensityUtil.dp(context1, 8),
                        DensityUtil.dp(context1, 12),
                        DensityUtil.dp(context1, 8));
                ThemeColors colors = v.theme;
                context.setBackgroundColor(colors.surfaceAlt);
                String helpText = context1.getString(R.string.logbook_management_help);
                TextView helpView = v.bodyText(helpText);
                helpView.setTextColor(colors.secondaryText);
                context.addView(helpView);
                String logbookExportSection = context1.getString(R.string.logbook_export_section);
                TextView exportHeader = v.sectionHeader(logbookExportSection);
                context.addView(exportHeader);
                ActivityBinding dispatcher = (ActivityBinding) v.presenter;
                Activation act = dispatcher.currentActivation();
                // A missing or invalid current activation is replaced by Activation.fallback(), so
                // the label and list lookups below never receive null.
                if (act == null || !act.isValid()) {
                    act = Activation.fallback();
                }
                // A program activation exports only its own entries; otherwise the pending entries
                // are used. The count in the button text is this list's size.
                List list = act.isProgramActivation() ? n.listEntriesFor(act) : n.listPendingEntries();
                String string = context1.getString(R.string.export_current_adif_count, act.label(), list.size());
                Button button = new Button(context1);
                button.setText(string);
                button.setTag("logbook-export-current");
                String label = act.label();
                button.setContentDescription(
                        context1.getString(R.string.logbook_export_current_description, label));
                // With an empty list the label shows a count of 0 and the button is disabled.
                button.setEnabled(!list.isEmpty());
                ActionClickListener exportCurrentListener = new ActionClickListener(v, list, act, 7);
                button.setOnClickListener(exportCurrentListener);
                v.styleActionButton(button, 1);
                context.addView(button);
                String string2 = context1.getString(R.string.logbook_export_shown_qsos_adif);
                Button button2 = new Button(context1);
                button2.setText(string2);
                boolean enabled = !items.isEmpty();
                button2.setEnabled(enabled);
                // Kind 2 has no case of its own and falls to default. Like kind 0, it exports
                // items with the "filtered" label.
                LogbookActions exportShownListener = new LogbookActions(v, items, 2);
                button2.setOnClickListener(exportShownListener);
                v.styleActionButton(button2, 1);
                context.addView(button2);
                // The count text and the enabled state each call allEntries() separately. Both are
                // read once, when the dialog is built, and are not refreshed afterwards.
                String string3 = context1.getString(R.string.export_all_adif_count, dispatcher.allEntries().size());
                Button button3 = new Button(context1);
                button3.setText(string3);
                boolean enabled2 = !dispatcher.allEntries().isEmpty();
                button3.setEnabled(enabled2);
                ActionClickListener5 exportAllListener = new ActionClickListener5(v, 2);
                button3.setOnClickListener(exportAllListener);
                v.styleActionButton(button3, 2);
                context.addView(button3);
                // The grouped entries drive the activity-logs count, and an empty result disables
                // that button.
                ArrayList groupedEntries = n.buildGroupedEntries();
                String activityLogsTemplate = context1.getString(R.string.activity_logs_count, groupedEntries.size());
                Button button5 = new Button(context1);
                button5.setText(activityLogsTemplate);
                boolean hasActivityLogs = !groupedEntries.isEmpty();
                button5.setEnabled(hasActivityLogs);
                ActionClickListener5 activityLogsListener = new ActionClickListener5(v, 3);
                button5.setOnClickListener(activityLogsListener);
                v.styleActionButton(button5, 2);
                context.addView(button5);
                Button button6 = new Button(context1);
                button6.setText(R.string.operator_database_export);
                ActionClickListener5 databaseExportListener = new ActionClickListener5(v, 4);
                button6.setOnClickListener(databaseExportListener);
                v.styleActionButton(button6, 2);
                context.addView(button6);
                String importRestoreSection = "Import / Restore";
                TextView importHeader = v.sectionHeader(importRestoreSection);
                context.addView(importHeader);
                Button button7 = new Button(context1);
                button7.setText(R.string.import_adif);
                ActionClickListener5 importListener = new ActionClickListener5(v, 5);
                button7.setOnClickListener(importListener);
                v.styleActionButton(button7, 2);
                // The import and restore buttons get no enabled-state check and stay clickable
                // even when the logbook is empty.
                Button restoreLatestBackupButton = new Button(context1);

                restoreLatestBackupButton.setText(R.string.restore_latest_backup);
                ActionClickListener5 restoreBackupListener = new ActionClickListener5(v, 6);
                restoreLatestBackupButton.setOnClickListener(restoreBackupListener);
                v.styleActionButton(restoreLatestBackupButton, 2);
                Object[] str4 = new Object[1];
                Object[] normalLogArgs = new Object[1];
                // The pending entries are copied into a new list. The clear button's label and
                // content description both take their count from that copy.
                ArrayList normalLogs = new ArrayList<>(n.listPendingEntries());
                Button clearNormalLogButton = new Button(context1);
                normalLogArgs[0] = normalLogs.size();
                String clearNormalTemplate = context1.getString(R.string.clear_normal_log_count, normalLogArgs);
                clearNormalLogButton.setText(clearNormalTemplate);
                str4[0] = normalLogs.size();
                clearNormalLogButton.setContentDescription(context1.getString(R.string.clear_normal_log_description, str4));
                boolean hasNormalLogs = !normalLogs.isEmpty();

                clearNormalLogButton.setEnabled(hasNormalLogs);
                // Both clear listeners get the same onDone, so the reload runs after either clear.
                // Apart from the button, the trailing 0 here and 1 on the clear-all listener are
                // the only difference between them.
                ClearClickListener clearNormalListener = new ClearClickListener(v, clearNormalLogButton, onDone, 0);
                clearNormalLogButton.setOnClickListener(clearNormalListener);

                v.styleActionButton(clearNormalLogButton, 3);
                Button clearAllButton = new Button(context1);
                int allCount = dispatcher.allEntries().size();
                String clearAllTemplate = context1.getString(R.string.clear_all_logs_count, allCount);
                clearAllButton.setText(clearAllTemplate);
                String clearAllDescription = context1.getString(R.string.logbook_clear_all_description);
                clearAllButton.setContentDescription(clearAllDescription);
                boolean hasAllLogs = !dispatcher.allEntries().isEmpty();
                clearAllButton.setEnabled(hasAllLogs);
                ClearClickListener clearAllListener = new ClearClickListener(v, clearAllButton, onDone, 1);
                clearAllButton.setOnClickListener(clearAllListener);
                v.styleActionButton(clearAllButton, 3);
                // The clear buttons are built before this point but are added only after the
                // Destructive header. This keeps them last in the column, below the restore
                // buttons.
                context.addView(button7);
                context.addView(restoreLatestBackupButton);
                Button restoreDatabaseButton = new Button(context1);
                int restoreDatabaseLabel = R.string.operator_database_restore;
                restoreDatabaseButton.setText(restoreDatabaseLabel);
                ActionClickListener5 databaseRestoreListener = new ActionClickListener5(v, 7);
                restoreDatabaseButton.setOnClickListener(databaseRestoreListener);
                v.styleActionButton(restoreDatabaseButton, 3);
                context.addView(restoreDatabaseButton);
                String destructiveSection = "Destructive";
                TextView destructiveHeader = v.sectionHeader(destructiveSection);
                context.addView(destructiveHeader);
                context.addView(clearNormalLogButton);
                context.addView(clearAllButton);
                MainActivityBridge bridge = dispatcher.bridge;
                DialogManager dialogs = bridge
                        .activity.views.dialogHost;
                String manageLogsTitle = "Manage Logs";
                // Each click builds a fresh column and a new dialog, so every count reflects the
                // data at the moment the dialog opens.
                dialogs.showDialogWithLayout(manageLogsTitle, null, context, null, null, false, false, null);
                return;
            }
            default: {
                ((ActivityBinding) v.presenter).exportAdif(items, "filtered");
                return;
            }
        }
    }
}

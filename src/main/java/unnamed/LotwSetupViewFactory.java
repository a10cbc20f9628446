/*
 * Supplies one of two things from the same operator panel, chosen by kind. Kind 0 refreshes the
 * upload manager's status map and returns its summary. Any other kind builds the LoTW setup
 * screen. It resets the panel's dialog controller, creates every widget and keeps those it later
 * updates in the controller's fields, then lays them out in one column. It then regroups them into
 * delivery, setup and history tabs, puts those tabs in the column's place, and starts background
 * loads for review details and report status.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public final class LotwSetupViewFactory implements Supplier {
    /**
     * 0 yields the upload summary; every other value builds the setup view.
     */
    public final int kind;
    /**
     * Its untyped fields are cast where used: state to the upload manager, gpsState to the dialog
     * controller, session to the task submitter, and statusText and callback to counters.
     */
    public final OperatorPanel state;

    public LotwSetupViewFactory(OperatorPanel state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object get() {
        int kind = this.kind;
        OperatorPanel operatorPanel = this.state;
        switch (kind) {
            case 0:
                // The summary is counted again from the stored sync states the jobs wrote.
                ((LotwUploadManager) operatorPanel.state).refreshStatusMap();
                // Returned after the refresh, so it reflects the status map just reloaded.
                return ((LotwUploadManager) operatorPanel.state).summary;
            default:
                LotwBackupDialogController lotwBackupDialogController = (LotwBackupDialogController) operatorPanel.gpsState;
                // The controller is reset, given a new token object and marked not showing before
                // any widget is made. Any check by identity against the old token no longer
                // matches.
                lotwBackupDialogController.reset();
                lotwBackupDialogController.token = new Object();
                lotwBackupDialogController.showing = false;
                AppSupport activityHolder = lotwBackupDialogController.buttonFactory;
                LinearLayout layout = activityHolder.buildLayout();
                Context context = lotwBackupDialogController.activity;
                // This bold banner and the plain history status made further down both start with
                // the idle text and end up together in the history tab.
                lotwBackupDialogController.historyStatusSecondary = lotwBackupDialogController.createTextView(context.getString(R.string.lotw_history_status_idle));
                lotwBackupDialogController.historyStatusSecondary.setId(R.id.lotw_history_banner);
                lotwBackupDialogController.historyStatusSecondary.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                // Live region 1 is polite, so screen readers announce changes to the banner
                // without interrupting.
                lotwBackupDialogController.historyStatusSecondary.setAccessibilityLiveRegion(1);
                lotwBackupDialogController.historyStatusSecondary.setPadding(0, 0, 0, 12);
                layout.addView(lotwBackupDialogController.historyStatusSecondary);
                TextView backupExplanation = lotwBackupDialogController.createTextView(context.getString(R.string.lotw_backup_explanation));
                layout.addView(backupExplanation);
                lotwBackupDialogController.addHeading(R.string.lotw_setup_backup_section, layout);
                lotwBackupDialogController.backupTitle = lotwBackupDialogController.createTextView(context.getString(R.string.lotw_backup_checking));
                lotwBackupDialogController.backupTitle.setPadding(0, 16, 0, 8);
                layout.addView(lotwBackupDialogController.backupTitle);
                lotwBackupDialogController.progressLabel = lotwBackupDialogController.createTextView("");
                layout.addView(lotwBackupDialogController.progressLabel);
                View selectButton = lotwBackupDialogController.addButton(R.string.lotw_backup_select, layout);
                selectButton.setId(R.id.lotw_backup_select);
                // Each action button gets its own LotwClickListener number, 0 to 8 in the order
                // the buttons appear. That number is what tells the listeners apart.
                selectButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 0));
                View signingCheckButton = lotwBackupDialogController.addButton(R.string.lotw_local_signing_check, layout);
                signingCheckButton.setId(R.id.lotw_local_signing_check);
                signingCheckButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 1));
                Button forgetButton = lotwBackupDialogController.addButton(R.string.lotw_backup_forget, layout);
                // Forget and remove are styled by the support helper's styleButton, unlike the
                // buttons styled through the theme.
                activityHolder.styleButton(forgetButton);
                forgetButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 2));
                lotwBackupDialogController.addHeading(R.string.lotw_setup_report_section, layout);
                TextView reportExplanation = lotwBackupDialogController.createTextView(context.getString(R.string.lotw_report_explanation));
                reportExplanation.setPadding(0, 0, 0, 8);
                layout.addView(reportExplanation);
                lotwBackupDialogController.nameInput = new EditText(context);
                lotwBackupDialogController.nameInput.setSingleLine(true);
                layout.addView(activityHolder.labeledRow(context.getString(R.string.lotw_report_username), lotwBackupDialogController.nameInput));
                lotwBackupDialogController.passwordInput = new EditText(context);
                lotwBackupDialogController.passwordInput.setSingleLine(true);
                // The password variation masks the typed characters.
                lotwBackupDialogController.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(activityHolder.labeledRow(context.getString(R.string.lotw_report_password), lotwBackupDialogController.passwordInput));
                lotwBackupDialogController.resultLabel = lotwBackupDialogController.createTextView(context.getString(R.string.lotw_report_loading));
                lotwBackupDialogController.resultLabel.setPadding(0, 0, 0, 8);
                layout.addView(lotwBackupDialogController.resultLabel);
                Button checkButton = new Button(context);
                checkButton.setText(R.string.lotw_report_check);
                ((Theme) activityHolder.secondary).styleButton(checkButton, false);
                layout.addView(checkButton);
                checkButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 3));
                lotwBackupDialogController.historyStatus = lotwBackupDialogController.createTextView(context.getString(R.string.lotw_history_status_idle));
                lotwBackupDialogController.historyStatus.setId(R.id.lotw_history_status);
                lotwBackupDialogController.historyStatus.setAccessibilityLiveRegion(1);
                layout.addView(lotwBackupDialogController.historyStatus);
                lotwBackupDialogController.historyTitle = lotwBackupDialogController.createTextView("");
                // Stays hidden until a message is written into it; a refused review task below is
                // what shows it.
                lotwBackupDialogController.historyTitle.setVisibility(View.GONE);
                layout.addView(lotwBackupDialogController.historyTitle);
                Button importButton = new Button(context);
                importButton.setId(R.id.lotw_history_import);
                importButton.setText(R.string.lotw_history_import);
                ((Theme) activityHolder.secondary).styleButton(importButton, false);
                layout.addView(importButton);
                importButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 4));
                Button stopButton = new Button(context);
                stopButton.setId(R.id.lotw_history_stop);
                stopButton.setText(R.string.log_history_import_stop);
                ((Theme) activityHolder.secondary).styleButton(stopButton, false);
                layout.addView(stopButton);
                stopButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 5));
                Button removeButton = new Button(context);
                removeButton.setText(R.string.lotw_report_remove);
                activityHolder.styleButton(removeButton);
                layout.addView(removeButton);
                removeButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 6));
                lotwBackupDialogController.addHeading(R.string.lotw_setup_upload_section, layout);
                // The summary comes from the controller's dialogFactory supplier and is read once
                // while the view is built.
                LotwUploadSummary summary = (LotwUploadSummary) lotwBackupDialogController.dialogFactory.get();
                // With uploads enabled, the text lists the counts and sums the two review counts,
                // so 2 needing review and 1 other show 'needs review: 3.'. When uploads are off,
                // the reason is appended unless it is empty.
                lotwBackupDialogController.backupSubtitle = lotwBackupDialogController.createTextView(summary.enabled ? "LoTW uploads enabled for " + summary.callsign + ". Submitted: " + summary.submitted + "; accepted: " + summary.accepted + "; confirmed: " + summary.confirmed + "; pending: " + summary.pending + "; needs review: " + (summary.reviewNeeded + summary.reviewOther) + "." : summary.offReason.isEmpty() ? "LoTW uploads off." : "LoTW uploads off. ".concat(summary.offReason));
                lotwBackupDialogController.backupSubtitle.setTag("logging-service-summary");
                lotwBackupDialogController.backupSubtitle.setPadding(0, 0, 0, 8);
                layout.addView(lotwBackupDialogController.backupSubtitle);
                View enableButton = lotwBackupDialogController.addButton(R.string.lotw_enable_uploads, layout);
                enableButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 7));
                View stopUploadsButton = lotwBackupDialogController.addButton(R.string.lotw_stop_uploads, layout);
                stopUploadsButton.setOnClickListener(new LotwClickListener(lotwBackupDialogController, 8));
                // The inputs sit inside labeled rows, so their parent rows, not the bare fields,
                // are moved into the report section.
                View usernameRow = (View) lotwBackupDialogController.nameInput.getParent();
                View passwordRow = (View) lotwBackupDialogController.passwordInput.getParent();
                LinearLayout deliveryLayout = activityHolder.buildLayout();
                // Each section repeats its heading in a layout of its own; the history section has
                // none.
                lotwBackupDialogController.addHeading(R.string.lotw_setup_upload_section, deliveryLayout);
                SectionTabsLayout.addViewsFullWidth(deliveryLayout, lotwBackupDialogController.backupSubtitle, enableButton, stopUploadsButton);
                LinearLayout backupLayout = activityHolder.buildLayout();
                lotwBackupDialogController.addHeading(R.string.lotw_setup_backup_section, backupLayout);
                SectionTabsLayout.addViewsFullWidth(backupLayout, backupExplanation, lotwBackupDialogController.backupTitle, lotwBackupDialogController.progressLabel, selectButton, signingCheckButton, forgetButton);
                LinearLayout reportLayout = activityHolder.buildLayout();
                lotwBackupDialogController.addHeading(R.string.lotw_setup_report_section, reportLayout);
                SectionTabsLayout.addViewsFullWidth(reportLayout, reportExplanation, usernameRow, passwordRow, lotwBackupDialogController.resultLabel, checkButton, removeButton);
                LinearLayout historyLayout = activityHolder.buildLayout();
                SectionTabsLayout.addViewsFullWidth(historyLayout, lotwBackupDialogController.historyStatusSecondary, lotwBackupDialogController.historyStatus, importButton, stopButton, lotwBackupDialogController.historyTitle);
                SectionTabsLayout sectionTabsLayout = new SectionTabsLayout(context, lotwBackupDialogController.theme);
                sectionTabsLayout.addSection(R.string.workspace_service_delivery, deliveryLayout);
                // The setup tab pairs the backup and report sections in one
                // ResponsiveLinearLayout2.
                sectionTabsLayout.addSection(R.string.workspace_service_setup, new ResponsiveLinearLayout2(context, backupLayout, reportLayout));
                sectionTabsLayout.addSection(R.string.workspace_service_history, historyLayout);
                // The first column is emptied and then holds only the tab layout, at full width
                // and wrapped height.
                layout.removeAllViews();
                layout.addView(sectionTabsLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Runs after the full view is in the column, so the widgets it may touch already
                // exist.
                lotwBackupDialogController.startButton.run();
                ((AtomicLong) operatorPanel.statusText).incrementAndGet();
                ((LotwBackupDialogController) operatorPanel.gpsState).setHistoryStatus((String) ((QsoSyncManager) operatorPanel.view).status);
                // The status counter is bumped and the banner set from the sync manager's current
                // status first. Then the callback counter is bumped, and its new value is handed
                // to the review task.
                long generation = ((AtomicLong) operatorPanel.callback).incrementAndGet();
                // A false return from submit means the task was refused. The reviews line then
                // shows the unavailable text and is made visible, which is skipped if that line
                // was never built.
                if (!((LogbookRepository) operatorPanel.session).submit(new ReviewSnapshotTask(operatorPanel, generation, 0), "lotw-history-review-details")) {
                    LotwBackupDialogController dialogController = (LotwBackupDialogController) operatorPanel.gpsState;
                    TextView reviewsLabel = dialogController.historyTitle;
                    if (reviewsLabel != null) {
                        reviewsLabel.setText(R.string.lotw_history_reviews_unavailable);
                        dialogController.historyTitle.setVisibility(View.VISIBLE);
                    }
                }
                // A refused report-status task leaves a stopping message in the result label.
                if (!((LogbookRepository) operatorPanel.session).submit(new LotwCommand(operatorPanel, 7), "lotw-report-status")) {
                    ((LotwBackupDialogController) operatorPanel.gpsState).setResultText("BelleTo is stopping; LoTW report access was not loaded.");
                }
                // The layout is returned even when one or both tasks were refused.
                return layout;
        }
    }
}

/*
 * Arranges the station setup controls it is given, plus a fresh-report checkbox it creates, into
 * layouts for identity, exchange workflow, station selection and receive settings, and returns
 * them either alone or as tabs. refreshFromState reloads values from settings and stores an
 * ordered string snapshot of the control array. applyChanges sends the checkbox value to the
 * activity binding with a SaveResultHandler and refuses while a save is busy. updateEnabledState
 * locks the CQ fields whenever the host or sequencer is active.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class StationSetupPanel {
    public final Activity activity;
    public final ThemeColors settingsStore;
    public final SessionAdapter hostContext;
    public final DialogTheme palette;
    public final LinearLayout setupLayout;
    public final LinearLayout exchangeLayout;
    public final LinearLayout workflowLayout;
    public final LinearLayout receiveLayout;
    public final LinearLayout selectionLayout;
    // The tab sections under the names the workspace's station page reads them by: the exchange
    // tab holds the workflow layout.
    public final LinearLayout exchangeSection;
    public final LinearLayout selectionSection;
    public final LinearLayout receiveSection;

    /**
     * Created here rather than passed in, and checked from the saved setting at construction.
     */
    public final CheckBox freshReportBox;
    public final SeekBar effortSeek;
    public final View cqMessageField;
    public final View cqSlotField;
    public final View maxAttemptsField;
    /**
     * This order fixes the order of the collectControlValues snapshot, and refreshFromState casts
     * index 1 as the callsign field, so inserting before index 1 would break that cast.
     */
    public final View[] controls;
    /**
     * Snapshot from the latest refreshFromState, one string per control in controls order.
     */
    public List lastValues;
    /**
     * Incremented by each refresh; applyChanges captures the current value when a save starts and
     * gives it to SaveResultHandler.
     */
    public long saveSequence;
    /**
     * While set, applyChanges rejects new saves with a saving error.
     */
    public boolean busy;

    public StationSetupPanel(
            Context context,
            ThemeColors settingsStore,
            SessionAdapter hostContext,
            EditText callsignField,
            CheckBox receiveBox,
            SeekBar effortSeek,
            SeekBar automationSeek,
            EditText dtWarningField,
            EditText maxAttemptsInput,
            CheckBox dtBox,
            TextView callsignInfo,
            EditText cqMessageField,
            Spinner cqSlotField,
            EditText maxAttemptsField) {
        this.hostContext = hostContext;
        this.effortSeek = effortSeek;
        freshReportBox = new CheckBox(context);
        freshReportBox.setTag("honor-fresh-inbound-r-report");
        freshReportBox.setText(R.string.honor_fresh_inbound_r_report);
        freshReportBox.setChecked(((ActivityBinding) hostContext.binding).host.activity.settings.honorFreshRReport());
        controls = new View[] {
                freshReportBox, callsignField, receiveBox, effortSeek,
                automationSeek, dtWarningField, maxAttemptsInput, dtBox, cqMessageField,
                cqSlotField, maxAttemptsField
        };
        activity = (Activity) context;
        this.settingsStore = settingsStore;
        this.cqMessageField = cqMessageField;
        this.cqSlotField = cqSlotField;
        this.maxAttemptsField = maxAttemptsField;
        final AppSupport layouts = new AppSupport(activity, settingsStore);
        // The panel's own colours and dp sizes (layouts keeps the Theme its rows are styled with).
        palette = new DialogTheme(activity, settingsStore);
        setupLayout = layouts.buildLayout();
        exchangeLayout = layouts.buildLayout();
        workflowLayout = layouts.buildLayout();
        receiveLayout = layouts.buildLayout();
        // x is the same object as receiveLayout, so rows added under either name land in the one
        // receive section.
        var x = receiveLayout;
        selectionLayout = layouts.buildLayout();
        exchangeSection = workflowLayout;
        selectionSection = selectionLayout;
        receiveSection = receiveLayout;
        callsignField.setTag("workspace-identity-input");
        // exchangeLayout holds the callsign row and info and is not one of the three tabs;
        // buildContent(true) returns it alone.
        exchangeLayout.addView(layouts.labeledRow(
                context.getString(R.string.station_setup_callsign), callsignField));
        exchangeLayout.addView(callsignInfo);
        workflowLayout.addView(new TwoColumnRow(activity,
                layouts.labeledRow(context.getString(R.string.workflow_cq_message), cqMessageField),
                layouts.labeledRow(context.getString(R.string.workflow_cq_slot), cqSlotField)));
        workflowLayout.addView(new TwoColumnRow(activity,
                layouts.labeledRow(context.getString(R.string.workspace_max_cq), maxAttemptsField),
                layouts.labeledRow(context.getString(R.string.workspace_max_attempts), maxAttemptsInput)));
        freshReportBox.setTextColor(palette.textColor);
        // 48 goes through palette.toPixels, giving this checkbox the same minimum height as the
        // other toggles and buttons here.
        freshReportBox.setMinimumHeight(palette.toPixels(48));
        workflowLayout.addView(freshReportBox);
        var explanation = new TextView(context);
        explanation.setText(R.string.honor_fresh_inbound_r_report_explanation);
        explanation.setTextColor(palette.disabledTextColor);
        workflowLayout.addView(explanation);
        // The meter wraps the automation seek bar; its layout goes into a labeled row of the
        // selection section.
        final var automationRow = new AudioLevelMeter(activity, palette, automationSeek);
        selectionLayout.addView(layouts.labeledRow(
                context.getString(R.string.station_setup_automation), (LinearLayout) automationRow.layout));
        selectionLayout.addView(createActionButton(new DialogTask2(hostContext, 0),
                context.getString(R.string.ignored_stations)));
        receiveBox.setMinimumHeight(palette.toPixels(48));
        receiveBox.setText(R.string.background_receive_channel);
        receiveBox.setTextColor(palette.textColor);
        x.addView(receiveBox);

        var decodePresetLabel = context.getString(R.string.station_setup_decode_effort);
        var decodePresetNames = context.getResources().getStringArray(R.array.decode_effort_names);
        var decodePresetValues = context.getResources().getStringArray(R.array.decode_effort_labels);
        var decodePresetPanel  = new LinearLayout(context);
        decodePresetPanel .setOrientation(LinearLayout.VERTICAL);
        // One progress step per PortSettings constant, so four constants give a range of 0 to 3,
        // and refreshFromState can set the bar from an ordinal.
        effortSeek.setMax(PortSettings.values().length - 1);
        effortSeek.setKeyProgressIncrement(1);
        effortSeek.setMinimumHeight(palette.toPixels(48));
        effortSeek.setThumbTintList(ColorStateList.valueOf(palette.accentColor));
        effortSeek.setProgressTintList(ColorStateList.valueOf(palette.accentColor));
        // The bar and the label row both follow the locale's direction, so in a right-to-left
        // locale they mirror together and the end labels stay under the matching ends.
        effortSeek.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        decodePresetPanel.addView(effortSeek);

        var decodePresetLayout = new LinearLayout(context);
        decodePresetLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // Width 0 with weight 1 splits the row equally. The first label aligns to the start, the
        // last to the end and the rest centre, e.g. three names give start, centre, end. A single
        // name aligns to the start.
        for (var i = 0; i < decodePresetNames.length; i++) {
            var label = new TextView(context);
            label.setText(decodePresetNames[i]);
            label.setTextColor(palette.disabledTextColor);
            label.setTextSize(14f);
            label.setTextAlignment(i == 0
                    ? View.TEXT_ALIGNMENT_VIEW_START : (i == decodePresetNames.length - 1)
                    ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_CENTER
            );
            decodePresetLayout.addView(label, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ));
        }
        decodePresetPanel.addView(decodePresetLayout);

        var selectedDecodePresetLabel = new TextView(context);
        selectedDecodePresetLabel.setTextColor(palette.textColor);
        selectedDecodePresetLabel.setTextSize(14f);
        decodePresetPanel.addView(selectedDecodePresetLabel);

        var decodePresetHint = new TextView(context);
        decodePresetHint.setText(R.string.decoder_preset_hint);
        decodePresetHint.setTextColor(palette.disabledTextColor);
        decodePresetPanel .addView(decodePresetHint);

        var updatePreset = new DecodeEffortListener(decodePresetValues, selectedDecodePresetLabel, effortSeek, context);
        // Applies the listener once to the current progress so the selected-preset label is filled
        // before the user moves the bar.
        updatePreset.accept(effortSeek.getProgress());
        effortSeek.setOnSeekBarChangeListener(new ProgressChangeListener(1, updatePreset));
        x.addView(layouts.labeledRow(decodePresetLabel, decodePresetPanel));
        var advancedDecodeSettingsButton = createActionButton(
                new DialogTask2(hostContext, 1),
                context.getString(R.string.decoder_advanced));
        receiveLayout.addView(advancedDecodeSettingsButton);
        receiveLayout.addView(layouts.labeledRow(
                context.getString(R.string.station_setup_dt_warning), dtWarningField));
        dtBox.setMinimumHeight(palette.toPixels(48));
        receiveLayout.addView(dtBox);
    }

    /**
     * Builds a button that is not forced to capitals, at least toPixels(48) tall and styled by the
     * palette; its click runs through a ClickAction wrapping action.
     */
    public final Button createActionButton(Runnable action, String label) {
        var button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(palette.toPixels(48));
        palette.styleButton(button, false);
        button.setOnClickListener(new ClickAction(3, action));
        return button;
    }

    /**
     * Test order matters: CompoundButton is a TextView subclass, so testing TextView first would
     * record a checkbox's label instead of "true" or "false". EditText fields reach the last
     * branch and give their text. A spinner gives its selected position, which is -1 when nothing
     * is selected.
     */
    public final List collectControlValues() {
        var values = new ArrayList<>();
        for (var control : controls) {
            if (control instanceof CompoundButton checkBox) {
                values.add(java.lang.Boolean.toString(checkBox.isChecked()));
            } else if (control instanceof SeekBar bar) {
                values.add(Integer.toString(bar.getProgress()));
            } else if (control instanceof Spinner spinner) {
                values.add(Integer.toString(spinner.getSelectedItemPosition()));
            } else if (control instanceof TextView field) {
                values.add(field.getText().toString());
            }
        }
        // Returns a read-only copy, so the snapshot cannot change after it is taken.
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Sets the seek bar from the saved decode effort and the callsign field from the saved
     * callsign before taking the snapshot, so lastValues matches the restored controls.
     */
    public final void refreshFromState() {
        final ActivityBinding binding = (ActivityBinding) hostContext.binding;
        effortSeek.setProgress(binding.host.activity.settings.loadDecodeEffort().ordinal());
        // The new-user prompt may have saved the callsign since the attach filled the field.
        ((EditText) controls[1]).setText(binding.host.activity.settings.callsign());
        // A save started before this refresh keeps the older sequence number it captured.
        saveSequence += 1L;
        lastValues = collectControlValues();
        ((RuntimeServiceHub) binding.host.activity.panels.firstFeed).refreshGridField();
        updateEnabledState();
    }

    public final void updateEnabledState() {
        var binding = (ActivityBinding) hostContext.binding;
        // All three conditions must hold. While a QSO step is active or the transmitter is busy,
        // only the CQ message, CQ slot and max-attempts fields are disabled here.
        boolean enabled = binding.host.isIdle()
                && binding.host.activity.sequencer.state.currentStep() == QsoState.IDLE
                && !binding.host.activity.sequencer.tx.isBusy();
        cqMessageField.setEnabled(enabled);
        cqSlotField.setEnabled(enabled);
        maxAttemptsField.setEnabled(enabled);
    }

    public final void applyChanges(Consumer consumer, BooleanSupplier decision) {
        // Captured before the busy check, so the handler receives the sequence that was current
        // when this save began.
        final long sequence = saveSequence;
        if (busy) {
            // A second save while one is running reports failure through the consumer immediately
            // and starts nothing.
            consumer.accept(new Outcome(
                    new IllegalStateException(activity.getString(R.string.workspace_saving))
            ));
            return;
        }

        busy = true;
        final List pendingValues = collectControlValues();
        // The handler shares this reference, so a later set replaces the values it holds.
        final AtomicReference pending = new AtomicReference(pendingValues);
        final AtomicBoolean done = new AtomicBoolean();
        final SaveResultHandler callback
                = new SaveResultHandler(this, done, sequence, decision, pending, consumer);
        try {
            final ActivityBinding binding = (ActivityBinding) hostContext.binding;
            // The binding receives only the fresh-report checkbox state; the other values reach
            // the handler only through pending.
            binding.applySettings(freshReportBox.isChecked(), callback);
        } catch (RuntimeException | LinkageError e) {
            // Runtime or linkage failures thrown synchronously go to the same callback as a failed
            // Outcome, so the consumer receives them the same way as other results.
            callback.accept(new Outcome(e));
        }
        // If busy is still set when applySettings returns, pending is refreshed from the controls,
        // picking up any values changed during the call.
        if (busy) pending.set(collectControlValues());
    }

    /**
     * Brings the controls up to date from settings before the workspace places the three
     * sections in its own tabs, as buildContent does for its tabs.
     */
    public final void prepareSections() {
        refreshFromState();
    }

    /**
     * Both paths reload the controls first. With true, only exchangeLayout is returned, detached
     * from any earlier parent because an Android view cannot be added to a second parent. With
     * false, each call builds a new tab layout holding the workflow, selection and receive
     * sections.
     */
    public final LinearLayout buildContent(boolean preserveControlState) {
        refreshFromState();
        if (preserveControlState) {
            var content = exchangeLayout;
            SectionTabsLayout.detachFromParent(content);
            return content;
        } else {
            SectionTabsLayout tabs = new SectionTabsLayout(activity, settingsStore);
            tabs.addSection(R.string.workspace_exchange, workflowLayout);
            tabs.addSection(R.string.workspace_selection, selectionLayout);
            tabs.addSection(R.string.workspace_receive, receiveLayout);
            return tabs;
        }
    }
}

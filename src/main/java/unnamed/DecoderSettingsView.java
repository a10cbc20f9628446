/*
 * Builds a vertical panel of decoder controls and pushes chosen settings back into them. The main
 * constructor adds explanatory text, a hidden status line, an effort label and a seek bar with one
 * step per PortSettings value. It then adds a checkbox for each two-valued DecoderSetting and a
 * spinner for each wider one, the spinners inside a collapsed advanced panel. applySettings later
 * writes a mode and a DecoderOptions into those same controls, raising the updating flag while it
 * does so. Two further constructors reuse the Object-typed fields for other data: a list-backed
 * record, and an asset reader whose executor and diagnostics serve openFdStream and
 * runInBackground.
 */
package unnamed;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.belleto.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Builds the decoder settings controls and keeps them in sync with the selected options.
 */
public final class DecoderSettingsView {
    /**
     * The UI constructor stores the SeekBar here, the list constructor an unmodifiable list, and
     * the asset constructor an AssetDiagnostics that openFdStream reports to.
     */
    public final Object effortSeekBar; // SeekBar
    /**
     * EnumMap from each two-valued setting to its checkbox in the UI constructor; the list
     * constructor puts an unmodifiable list here instead, so applySettings needs an instance built
     * by the UI constructor.
     */
    public Object checkBoxes; // Map<DecoderSetting, CheckBox>
    /**
     * Same arrangement as checkBoxes, holding the spinner of each setting with more than two
     * values.
     */
    public Object spinners; // Map<DecoderSetting, Spinner>
    /**
     * LinearLayout from holder.buildLayout in the UI constructor, a String in the list
     * constructor, and the Executor that runInBackground submits to in the asset constructor.
     */
    public final Object container; // LinearLayout
    public final Object statusView; // TextView
    public final Object effortLabelView; // TextView
    /**
     * In the UI constructor, the effort labels indexed by PortSettings ordinal, so the array needs
     * one entry per mode.
     */
    public final Serializable effortLabels; // String[]
    /**
     * The control listeners are handed this object; the flag is true only while applySettings
     * writes into the controls.
     */
    public boolean updating;

    public DecoderSettingsView(Activity activity, AppSupport holder, AppSupport secondaryHolder) {
        this.checkBoxes = new EnumMap<>(DecoderSetting.class);
        this.spinners = new EnumMap<>(DecoderSetting.class);
        this.container = holder.buildLayout();
        this.effortLabels = activity.getResources().getStringArray(R.array.decode_effort_labels);

        TextView explanation = new TextView(activity);
        explanation.setText(R.string.decoder_settings_explanation);
        explanation.setTextColor(((ButtonStyler2) holder.secondary).textColor);
        ((ViewGroup) container).addView(explanation);
        TextView attributionHint = new TextView(activity);
        attributionHint.setText(R.string.decoder_preset_hint);
        attributionHint.setTextColor(((ButtonStyler2) holder.secondary).disabledTextColor);
        ((ViewGroup) container).addView(attributionHint);
        statusView = new TextView(activity);
        ((TextView) statusView).setTextColor(((ButtonStyler2) holder.secondary).textColor);
        ((View) statusView).setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ((View) statusView).setVisibility(View.GONE);
        ((ViewGroup) container).addView((View) statusView);
        effortLabelView = new TextView(activity);
        ((TextView) effortLabelView).setTextColor(((ButtonStyler2) holder.secondary).textColor);
        ((ViewGroup) container).addView((View) effortLabelView);
        effortSeekBar = new SeekBar(activity);
        ((View) effortSeekBar).setId(R.id.decoder_complexity);
        ((ProgressBar) effortSeekBar).setMax(PortSettings.values().length - 1);
        ((View) effortSeekBar).setMinimumHeight(((ButtonStyler2) holder.secondary).toPixels(48));
        ((View) effortSeekBar).setContentDescription(activity.getString(R.string.station_setup_decode_effort));
        ((AbsSeekBar) effortSeekBar).setKeyProgressIncrement(1);
        ((ViewGroup) container).addView((View) effortSeekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((ButtonStyler2) holder.secondary).toPixels(48)));
        ((SeekBar) effortSeekBar).setOnSeekBarChangeListener(new SeekBarModeListener(1, this, secondaryHolder));

        TextView customLabel = new TextView(activity);
        customLabel.setText(R.string.decoder_custom);
        customLabel.setTextColor(((ButtonStyler2) holder.secondary).disabledTextColor);
        ((ViewGroup) container).addView(customLabel);
        LinearLayout advancedPanel = new LinearLayout(activity);
        advancedPanel.setOrientation(LinearLayout.VERTICAL);
        // The advanced panel starts hidden; the button's ClickDispatcher2 receives the panel so it
        // can change that.
        advancedPanel.setVisibility(View.GONE);
        Button advancedButton = new Button(activity);
        advancedButton.setText(R.string.decoder_advanced);
        ((ButtonStyler2) holder.secondary).styleButton(advancedButton, false);
        advancedButton.setOnClickListener(new ClickDispatcher2(8, advancedPanel));
        String[] pathLabels = activity.getResources().getStringArray(R.array.decoder_path_labels);
        for (DecoderSetting setting : DecoderSetting.values()) {
            // A setting whose range holds a single value offers no choice and gets no control.
            if (setting.minValue == setting.maxValue)
                continue;
            // pathLabels is indexed by setting.index, not by ordinal, so the array needs an entry
            // at every index used.
            String label = pathLabels[setting.index];
            // Settings ranging exactly 0 to 1 become checkboxes added straight to the container,
            // so they stay visible outside the advanced panel.
            if (setting.minValue == 0 && setting.maxValue == 1) {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(label);
                checkBox.setTag(setting.name());
                checkBox.setTextColor(((ButtonStyler2) holder.secondary).textColor);
                checkBox.setMinimumHeight(((ButtonStyler2) holder.secondary).toPixels(48));
                checkBox.setOnCheckedChangeListener(new SettingToggleListener(this, secondaryHolder, setting));
                ((EnumMap<? super DecoderSetting, CheckBox>) checkBoxes).put(setting, checkBox);
                ((LinearLayout) container).addView(checkBox);
                continue;
            }
            Spinner spinner = new Spinner(activity);
            // Spinner position i stands for values.get(i); the labels below are built in the same
            // order.
            ArrayList<Integer> values = validValues(setting);
            ArrayList<String> labels = new ArrayList<>();
            for (Integer valueObject : values) {
                int value = valueObject;
                int arrayResource;
                // Settings whose values are picked from a named model list
                switch (setting.ordinal()) {
                    // The cases match on ordinal(), so reordering DecoderSetting constants changes
                    // which settings draw their labels from a model array.
                    case 22:
                        arrayResource = R.array.decoder_channel_models;
                        break;
                    case 3:
                        arrayResource = R.array.decoder_cancellation_models;
                        break;
                    case 52:
                        arrayResource = R.array.decoder_ldpc_models;
                        break;
                    case 6:
                        arrayResource = R.array.decoder_pilot_models;
                        break;
                    case 39:
                        arrayResource = R.array.decoder_candidate_models;
                        break;
                    case 42:
                        arrayResource = R.array.decoder_block_models;
                        break;
                    default:
                        arrayResource = 0;
                }
                // Label rules in order: a model array entry; for NONLINEAR_POWER_TENTHS 0 is off,
                // -1 is compression and 25 shows as power 2.5; zero means automatic for GFSK_LIMIT
                // and off for LAYERED_ALPHA_PERCENT; CANCEL_WINDOW_MIN_IMPROVEMENT_BP divides by
                // 100, so 150 gives 1.5; other names ending in _PERCENT use the percent format;
                // the rest print the integer.
                String text;
                // For model arrays the setting value itself indexes the string array, so every
                // valid value must lie inside that array.
                if (arrayResource != 0)
                    text = activity.getResources().getStringArray(arrayResource)[value];
                else if (setting == DecoderSetting.NONLINEAR_POWER_TENTHS)
                    text = value == 0 ? activity.getString(R.string.decoder_off)
                            : value == -1 ? activity.getString(R.string.decoder_compression)
                            : activity.getString(R.string.decoder_power, value / 10.0);
                else if (setting == DecoderSetting.GFSK_LIMIT && value == 0)
                    text = activity.getString(R.string.decoder_automatic);
                else if (setting == DecoderSetting.LAYERED_ALPHA_PERCENT && value == 0)
                    text = activity.getString(R.string.decoder_off);
                else if (setting == DecoderSetting.OSD_MAX_ORDER)
                    text = activity.getString(R.string.decoder_order, valueObject);
                else if (setting == DecoderSetting.CANCEL_WINDOW_MIN_IMPROVEMENT_BP)
                    text = activity.getString(R.string.decoder_fraction_percent, value / 100.0);
                else if (setting.name().endsWith("_PERCENT"))
                    text = activity.getString(R.string.decoder_percent, valueObject);
                else
                    text = Integer.toString(value);
                labels.add(text);
            }
            // Dropdown adapter over labels, which line up one-to-one with values.
            spinner.setAdapter(new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_dropdown_item, labels));
            spinner.setTag(setting.name());
            // The listener gets the values list to turn a selected position back into a setting
            // value.
            spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, secondaryHolder, setting, values));
            ((EnumMap<? super DecoderSetting, Spinner>) spinners).put(setting, spinner);
            // Multi-valued settings go into the collapsed panel, each inside a labeled row built
            // by holder.
            advancedPanel.addView(holder.labeledRow(label, spinner));
        }
        ((LinearLayout) container).addView(advancedButton);
        ((LinearLayout) container).addView(advancedPanel);
    }

    /**
     * Walks minValue to maxValue inclusive and keeps the values isInRange accepts; for a range
     * 0..3 where 2 is rejected, the result is [0, 1, 3]. The list is empty when minValue exceeds
     * maxValue.
     */
    public static ArrayList<Integer> validValues(DecoderSetting setting) {
        ArrayList<Integer> values = new ArrayList<>();
        for (int value = setting.minValue; value <= setting.maxValue; ++value)
            if (setting.isInRange(value))
                values.add(value);
        return values;
    }

    /**
     * Returns a stream over the asset's file descriptor, or null when openFd throws
     * FileNotFoundException; other IOExceptions reach the caller. Only an instance from the asset
     * constructor has the AssetDiagnostics used below.
     */
    public FileInputStream openFdStream(AssetManager assets, String path) throws IOException {
        try {
            return assets.openFd(path).createInputStream();
        } catch (FileNotFoundException ex) {
            String exceptionMessage = ex.getMessage();
            // A missing-file error whose message mentions "compressed" is reported to the
            // diagnostics before null is returned.
            if (exceptionMessage != null && exceptionMessage.contains("compressed")) {
                ((AssetDiagnostics) effortSeekBar).onCompressedAsset();
            }
            return null;
        }
    }

    /**
     * Pushes one mode and one option set into the controls built by the UI constructor; the
     * updating flag brackets every write.
     */
    public void applySettings(PortSettings mode, DecoderOptions options) {
        @SuppressWarnings("unchecked")
        Map<DecoderSetting, Spinner> spinnerMap = (Map<DecoderSetting, Spinner>) spinners;
        this.updating = true;
        ((SeekBar) effortSeekBar).setProgress(mode.ordinal());
        ((TextView) effortLabelView).setText(((String[]) effortLabels)[mode.ordinal()]);
        @SuppressWarnings("unchecked")
        Map<DecoderSetting, CheckBox> checkBoxMap = (Map<DecoderSetting, CheckBox>) checkBoxes;
        // Checkbox state inverts for DISABLE_ settings: value 0 checks those boxes, while other
        // settings are checked for any nonzero value.
        for (DecoderSetting setting : checkBoxMap.keySet())
            checkBoxMap.get(setting).setChecked(
                    setting.name().startsWith("DISABLE_") ? options.values[setting.index] == 0
                            : options.values[setting.index] != 0);
        for (DecoderSetting setting : spinnerMap.keySet()) {
            // The spinner position is the value's index in validValues; with valid values [0, 1,
            // 3] and option 3, position 2 is selected.
            int optionIndex = validValues(setting).indexOf(options.values[setting.index]);
            spinnerMap.get(setting).setSelection(optionIndex);
        }
        this.updating = false;
    }

    /**
     * Wraps the code and callback in a DeferredAction and hands it to container as an Executor,
     * which only the asset constructor stores there.
     */
    public void runInBackground(int codeId, Serializable callback) {
        Executor executor = (Executor) container;
        executor.execute(new DeferredAction(this, codeId, callback, 5));
    }

    /**
     * Record-style constructor: vars is copied through CodeUtils.addNextNonNull and the two lists
     * are copied, each result wrapped unmodifiable, so later changes to the caller's lists do not
     * show here.
     */
    public DecoderSettingsView(String varName, List vars, String values, String vals, String text, ArrayList firstList, ArrayList secondList, boolean updating) {
        this.container = varName;
        ArrayList destination = new ArrayList<>(vars.size());
        Iterator iter = vars.iterator();
        while (iter.hasNext()) {
            CodeUtils.addNextNonNull(iter, destination);
        }
        this.effortSeekBar = Collections.unmodifiableList(destination);
        this.statusView = values;
        this.effortLabelView = vals;
        this.effortLabels = text;
        this.checkBoxes = Collections.unmodifiableList(new ArrayList<>(firstList));
        this.spinners = Collections.unmodifiableList(new ArrayList<>(secondList));
        this.updating = updating;
    }

    /**
     * Asset-reading constructor: the executor, diagnostics, name and file fill the shared fields.
     */
    public DecoderSettingsView(AssetManager assets, Executor executor, AssetDiagnostics diagnostics, String name, File file) {
        this.updating = false;
        this.container = executor;
        this.effortSeekBar = diagnostics;
        this.effortLabels = name;
        this.effortLabelView = file;
        int currentApi = Build.VERSION.SDK_INT;
        // The API checks run in order, so 31 and above is matched before the 28-or-above case; 28
        // to 30 get COMPRESSED_VERSION, 26 and 27 their own constants, and anything below 26 gets
        // null.
        this.statusView = currentApi >= 31 ? AdifLotwUtils.SECTIONED_VERSION
                : currentApi == 26 ? AdifLotwUtils.LEGACY_VERSION
                : currentApi == 27 ? AdifLotwUtils.METHOD_LIST_VERSION
                : currentApi >= 28 ? AdifLotwUtils.COMPRESSED_VERSION : null;
    }
}

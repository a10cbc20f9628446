/*
 * Builds a radio connection setup card out of input widgets passed in by the caller, styled
 * through a PanelStyle kept in the style field. The constructor first fills a horizontal header
 * with three equal-width value cards. It then builds a separate settings column holding the CAT
 * device row (with a no-USB notice under its spinner), the SWR row, and a column of RX and TX
 * audio rows. Input rows are placed by layoutPair, which detaches each view from its previous
 * parent, so the same rows can be rearranged later. Fields are typed Object and cast back where
 * they are used.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.belleto.app.R;

/**
 * The connection card of the radio setup screen: the CAT device, SWR protection and RX/TX audio
 * rows under a header of value cards, kept in Object fields with a PanelStyle. The status and
 * decode publishing that once shared these fields is RadioStatusPublisher.
 */
public final class RadioSetupPanel2 {
    /**
     * Held as Object and cast to PanelStyle by every instance helper, so it must be assigned
     * before any of them runs.
     */
    public final Object style;
    public final Object catDevice;
    public final Object rootLayout;
    /**
     * Holds the bold value TextView of the first header card, not its title label; it starts
     * empty.
     */
    public final Object setupTitle;
    public final Object receiveTitle;
    public final Object transmitTitle;
    public final Object settingsLayout;
    public final Object catDeviceRow;
    /** The SWR protection row. */
    public Object swrSection;
    public final Object lowerSection;
    public final Object noUsbText;
    public final Object audioSection;
    /** The RX audio input row. */
    public Object rxAudioSection;
    /** The TX audio output row. */
    public Object lastStatus;

    public RadioSetupPanel2(Context context, PanelStyle style, Spinner catDeviceSpinner, Spinner rxAudioSpinner,
            Spinner txAudioSpinner, EditText swrField) {
        this.style = style;
        this.catDevice = catDeviceSpinner;
        LinearLayout header = createColumn(context);
        // Assigned before the createValueSection calls below, because they append their cards to
        // rootLayout and would otherwise read a null field.
        rootLayout = header;
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(0, style.dp(12), 0, style.dp(16));
        // The first card gets no start margin because the header is still empty; the next two get
        // 8dp. All three have width 0 and weight 1, so they split the header width equally apart
        // from those gaps.
        setupTitle = createValueSection(context, R.string.radio_setup_control);
        receiveTitle = createValueSection(context, R.string.radio_setup_receive);
        transmitTitle = createValueSection(context, R.string.radio_setup_transmit);
        LinearLayout settings = createColumn(context);
        settingsLayout = settings;
        settings.setPadding(0, style.dp(12), 0, 0);
        catDeviceRow = buildInputRow(context, context.getString(R.string.radio_usb_cat_device), catDeviceSpinner);
        LinearLayout swrRow = buildInputRow(context, context.getString(R.string.radio_swr_protection), swrField);
        swrSection = swrRow;
        lowerSection = createColumn(context);
        // Settings children end up in this order: lowerSection, the SWR row, then audioSection.
        // lowerSection is added empty and only receives the CAT device row at the end of the
        // constructor.
        settings.addView((View) lowerSection);
        settings.addView(swrRow);
        noUsbText = createLabel(context, context.getString(R.string.radio_setup_no_usb), 14);
        ((TextView) noUsbText).setPadding(style.dp(12), style.dp(12), style.dp(12), style.dp(12));
        ((View) noUsbText).setBackground(style.background(style.cardColor, 10, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = style.dp(6);
        params.bottomMargin = style.dp(0);
        ((ViewGroup) catDeviceRow).addView((View) noUsbText, params);
        audioSection = createColumn(context);
        LinearLayout rxRow = buildInputRow(context, context.getString(R.string.radio_rx_audio_input), rxAudioSpinner);
        rxAudioSection = rxRow;
        LinearLayout txRow = buildInputRow(context, context.getString(R.string.radio_tx_audio_output), txAudioSpinner);
        lastStatus = txRow;
        settings.addView((View) audioSection);
        // Stacks the RX and TX rows vertically; calling layoutPair again with true would place
        // them side by side.
        layoutPair((LinearLayout) audioSection, rxRow, txRow, false);
        // The null second view is skipped; catDeviceRow has no parent yet, so it is simply added
        // to lowerSection.
        layoutPair((LinearLayout) lowerSection, (LinearLayout) catDeviceRow, null, false);
    }

    public static LinearLayout createColumn(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Clears the container first, then re-adds each non-null view after removing it from any
     * current parent. Without that removal, addView would fail for a view that already has a
     * parent. When sideBySide is true, both views get width 0 and weight 1 and the first gets a
     * 12dp end margin, so each takes half of the width left after that gap.
     */
    public void layoutPair(LinearLayout container, LinearLayout first, LinearLayout second, boolean sideBySide) {
        container.removeAllViews();
        container.setOrientation(!sideBySide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        View[] views = {first, second};
        for (int index = 0; index < 2; index++) {
            View view = views[index];
            if (view != null) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                        sideBySide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, sideBySide ? 1.0F : 0.0F);
                if (sideBySide && view == first) {
                    params.setMarginEnd(((PanelStyle) style).dp(12));
                }
                container.addView(view, params);
            }
        }
    }

    /**
     * When ready, shows the fixed ready string in readyColor and ignores messageRes; otherwise
     * shows messageRes in warningColor.
     */
    public void showReadiness(TextView view, boolean ready, int messageRes) {
        view.setText(ready ? R.string.radio_setup_ready : messageRes);
        PanelStyle panelStyle = (PanelStyle) this.style;
        view.setTextColor(ready ? panelStyle.readyColor : panelStyle.warningColor);
    }

    /**
     * Returns a vertical row with the label above the styled input and 16dp of bottom padding; it
     * does not attach the row to any parent.
     */
    public LinearLayout buildInputRow(Context context, String label, View input) {
        LinearLayout row = createColumn(context);
        PanelStyle panelStyle = (PanelStyle) this.style;
        row.setPadding(0, 0, 0, panelStyle.dp(16));
        row.addView(createLabel(context,
                new StringBuilder().append(label).append(input instanceof Spinner ? " \u25be" : "").toString(), 14));
        // The content description receives the plain label, without the Spinner marker.
        input.setContentDescription(label);
        panelStyle.styleInput(input);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = panelStyle.dp(6);
        params.bottomMargin = panelStyle.dp(0);
        row.addView(input, params);
        return row;
    }

    public TextView createLabel(Context context, String text, int textSizeSp) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(((PanelStyle) style).textColor);
        label.setTextSize(textSizeSp);
        return label;
    }

    /**
     * Adds a padded card with a 13sp title and an empty bold 14sp value to rootLayout as a side
     * effect, and returns only the value view so callers can fill it in.
     */
    public TextView createValueSection(Context context, int titleRes) {
        LinearLayout section = createColumn(context);
        PanelStyle panelStyle = (PanelStyle) this.style;
        section.setPadding(panelStyle.dp(12), panelStyle.dp(12), panelStyle.dp(12), panelStyle.dp(12));
        section.setBackground(panelStyle.background(panelStyle.cardColor, 12, false));
        section.addView(createLabel(context, context.getString(titleRes), 13));
        TextView value = createLabel(context, "", 14);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setPadding(0, panelStyle.dp(6), 0, 0);
        section.addView(value);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        ViewGroup root = (LinearLayout) rootLayout;
        if (root.getChildCount() > 0) {
            params.setMarginStart(panelStyle.dp(8));
        }
        root.addView(section, params);
        return value;
    }
}

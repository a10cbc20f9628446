/*
 * Spinner adapter that restyles the platform's simple spinner item views with theme colors,
 * padding and text size. styleView applies the shared look to both the closed view and the
 * dropdown rows. Dropdown rows also get a minimum height. The closed view can drop its background
 * and, in compact mode, shrink to smaller text with no vertical padding or minimum height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class StyledSpinnerAdapter extends ArrayAdapter {
    public final ThemeColors style;
    public final boolean transparentBackground;
    public final int paddingHorizontal;
    public final int paddingVertical;
    public final int minHeight;
    public final boolean compact;

    public StyledSpinnerAdapter(Context ctx, ArrayList items, ThemeColors style,
                         int paddingHorizontal, int paddingVertical,
                         int minHeight, boolean compact, boolean transparentBackground) {
        super(ctx, android.R.layout.simple_spinner_item, items);
        this.style = style;
        this.transparentBackground = transparentBackground;
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
        this.minHeight = minHeight;
        this.compact = compact;
        // Dropdown rows use the platform dropdown layout, while the closed view uses the
        // simple_spinner_item layout passed to super.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public final void styleView(TextView tv) {
        // setTextSize(float) takes scaled pixels, so 16 here and 13 in compact mode follow the
        // user's font scale.
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(style.textColor);
        tv.setBackgroundColor(style.backgroundColor);
        int p = paddingHorizontal;
        int pv = paddingVertical;
        tv.setPadding(p, pv, p, pv);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
        styleView(tv);
        // styleView sets no minimum height, so dropdown rows get it here.
        tv.setMinHeight(minHeight);
        return tv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views come back already styled, so every setting is reapplied on each call
        // rather than assumed.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        styleView(tv);
        // Runs after styleView, so transparency overrides the theme background.
        if (transparentBackground) tv.setBackgroundColor(Color.TRANSPARENT);
        if (compact) {
            tv.setTextSize(13);
            tv.setIncludeFontPadding(false);
            // Both are zeroed because setMinHeight belongs to TextView and setMinimumHeight to
            // View, and either one alone would keep the view tall.
            tv.setMinHeight(0);
            tv.setMinimumHeight(0);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            int p = paddingHorizontal;
            // Keeps the horizontal padding but removes the vertical padding for a tighter closed
            // view.
            tv.setPadding(p, 0, p, 0);
        }
        return tv;
    }
}

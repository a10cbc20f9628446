package app.belleto.app;

import android.content.Context;
import android.widget.TextView;

import unnamed.ThemeColors;

/**
 * Builds the plain views of the onboarding screens in the screen's theme: label gives a text view
 * in the primary text colour.
 */
public final class ViewFactory {
    public final Context context;
    public final ThemeColors theme;

    public ViewFactory(Context context, ThemeColors theme) {
        this.context = context;
        this.theme = theme;
    }

    public TextView label(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(theme.primaryText);
        return view;
    }
}

/*
 * Builds the whole card in its constructor: a vertical layout padded 12dp on the card colour,
 * holding a summary text and a horizontal row of Review and Discard buttons. The summary text is
 * left empty here. It also keeps the descriptor's record id and state as they were at
 * construction. The button helper accepts each callback either as a click listener or as a
 * Runnable.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Card for a QSO whose log write waits for the operator: a summary line and buttons to review or
 * discard it. The renderer rebuilds it when the record or its state changes and rebinds the
 * summary otherwise.
 */
public final class PendingLogCard {
    public final Object context;
    public final Object root;
    public final Object summary;
    public final Object recordId;
    public final int state;
    public Descriptor descriptor;

    public PendingLogCard(Context context, ThemeColors theme, Descriptor descriptor,
            Object reviewCallback, Object discardCallback) {
        this.context = context;
        this.descriptor = descriptor;
        // A null descriptor or a null record gives an empty id, and a null descriptor gives state
        // 0; context and theme must not be null, as both are dereferenced below.
        this.recordId = descriptor == null || descriptor.record == null ? "" : descriptor.record.id;
        this.state = descriptor == null ? 0 : descriptor.state;
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 this is 24 pixels on every side of the card.
        int pad = Math.round(12 * density);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, pad, pad, pad);
        card.setBackgroundColor(theme.cardBackground);
        TextView text = new TextView(context);
        text.setTextColor(theme.primaryText);
        card.addView(text);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(button(context, "Review", reviewCallback));
        buttons.addView(button(context, "Discard", discardCallback));
        card.addView(buttons);
        this.root = card;
        this.summary = text;
    }

    private static Button button(Context context, String label, Object callback) {
        Button button = new Button(context);
        button.setText(label);
        // A callback of neither shape, including null, leaves the button without a click action;
        // an object that is both is used as a listener.
        if (callback instanceof View.OnClickListener) {
            button.setOnClickListener((View.OnClickListener) callback);
        } else if (callback instanceof Runnable) {
            button.setOnClickListener(v -> ((Runnable) callback).run());
        }
        return button;
    }
}

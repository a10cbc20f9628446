package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Collects the views of one render pass in order and then puts them into a layout. A layout that
 * already shows exactly these views in this order is left alone, so an unchanged render does not
 * relayout or lose focus.
 */
public final class ViewCollector {
    public final ArrayList<View> views;

    /** capacity is the number of views a pass usually collects. */
    public ViewCollector(int capacity) {
        this.views = new ArrayList<>(capacity);
    }

    public void add(View view) {
        views.add(view);
    }

    public void applyTo(LinearLayout layout) {
        if (layout.getChildCount() == views.size()) {
            boolean same = true;
            for (int index = 0; index < views.size(); index++) {
                if (layout.getChildAt(index) != views.get(index)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return;
            }
        }
        layout.removeAllViews();
        for (View view : views) {
            // A view has only one parent, so it leaves any other layout before it is added.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            layout.addView(view);
        }
    }
}

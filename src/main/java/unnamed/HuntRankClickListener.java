package unnamed;

import android.view.View;
import android.widget.Button;

import java.util.HashSet;

/**
 * Kind 0: a follow-up chip of the workspace card. Like the filter chips, a click toggles the
 * chip's tag ("follow:" + entry) in the card's selection set, which chip() reads to draw it.
 */
public final class HuntRankClickListener implements View.OnClickListener {
    public final LogbookView view;
    public final int kind;

    public HuntRankClickListener(LogbookView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void onClick(View clicked) {
        HashSet shown = (HashSet) view.filters;
        Object tag = clicked.getTag();
        if (!shown.remove(tag)) {
            shown.add(tag);
        }
        view.setButtonSelected((Button) clicked, shown.contains(tag));
    }
}

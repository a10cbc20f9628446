package unnamed;

import android.view.View;
import android.widget.Button;

/**
 * One section of a tabbed page: the caption resource of its tab, its content view and the tab
 * button that selects it.
 */
public final class Section {
    public final int titleRes;
    public final View content;
    public final View view;
    public final Button button;
    public final Button tab;

    public Section(int titleRes, View content, Button button) {
        this.titleRes = titleRes;
        this.content = content;
        this.view = content;
        this.button = button;
        this.tab = button;
    }
}

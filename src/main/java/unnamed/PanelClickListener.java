/*
 * Click handler bound to one section index: each click on its view makes the tabs layout select
 * that section.
 */
package unnamed;

import android.view.View;

public final class PanelClickListener implements View.OnClickListener {
    public final SectionTabsLayout panel;
    public final int index;

    public PanelClickListener(SectionTabsLayout panel, int index) {
        this.panel = panel;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        this.panel.selectSection(this.index);
    }
}

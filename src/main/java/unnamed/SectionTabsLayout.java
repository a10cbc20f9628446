/*
 * Builds a vertical layout with a horizontally scrolling strip of tab buttons above a content area
 * that shows one section's page at a time. addSection adds a button and a Section record together,
 * keeping list positions in step with the button order. The strip stays hidden until a second
 * section exists, and the first section added is selected at once. selectSection moves the chosen
 * page into the content area and restyles every tab: the selected one with style 1 and the rest
 * with style 2.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class SectionTabsLayout extends LinearLayout {
    public final Context context;
    public final ThemedWidgetStyler styler;
    public final LinearLayout tabStrip;
    public final HorizontalScrollView tabScroll;
    public final LinearLayout contentContainer;
    /**
     * Holds Section entries in the order their buttons sit in tabStrip; a section's index is its
     * position here.
     */
    public final ArrayList sections = new ArrayList();

    public SectionTabsLayout(Context context, ThemeColors settings) {
        super(context);
        this.context = context;
        styler = new ThemedWidgetStyler(settings, getResources().getDisplayMetrics().density);
        setOrientation(VERTICAL);
        tabStrip = new LinearLayout(context);
        tabScroll = new HorizontalScrollView(context);
        tabScroll.setTag("workspace-section-navigation");
        tabScroll.setVisibility(GONE);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.addView(tabStrip);
        addView(tabScroll);
        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(VERTICAL);
        addView(contentContainer);
    }

    public static void addViewsFullWidth(LinearLayout target, View... items) {
        for (View item : items) {
            // A View can have only one parent, so it is detached before being added.
            detachFromParent(item);
            target.addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public static void detachFromParent(View item) {
        if (item.getParent() instanceof ViewGroup) {
            ((ViewGroup) item.getParent()).removeView(item);
        }
    }

    /** The workspace pages' name for detachFromParent. */
    public static void detach(View item) {
        detachFromParent(item);
    }

    /** Adds a tab: the same as addSection. */
    public void addTab(int buttonCaptionResId, LinearLayout content) {
        addSection(buttonCaptionResId, content);
    }

    public void addSection(int buttonCaptionResId, LinearLayout content) {
        // The size before adding equals the new section's index, which the click listener keeps.
        int index = sections.size();
        Button button = new Button(context);
        button.setText(buttonCaptionResId);
        button.setAllCaps(false);
        button.setSingleLine(true);
        // 48 dp minimum touch height: at density 2.0 this is 96 px.
        button.setMinHeight(Math.round(getResources().getDisplayMetrics().density * 48.0F));
        button.setOnClickListener(new PanelClickListener(this, index));
        tabStrip.addView(button);
        sections.add(new Section(buttonCaptionResId, content, button));
        tabScroll.setVisibility(sections.size() > 1 ? VISIBLE : GONE);
        // Selecting the first section also styles its button; later buttons start unselected.
        if (index == 0) {
            selectSection(0);
        } else {
            styler.styleButton(button, 2);
        }
    }

    public void selectSection(int selectedIndex) {
        // Out-of-range indexes are ignored and leave the current page shown.
        if (selectedIndex < 0 || selectedIndex >= sections.size()) {
            return;
        }
        contentContainer.removeAllViews();
        View page = ((Section) sections.get(selectedIndex)).content;
        // The page may still have a parent elsewhere, so it is detached before being shown here.
        detachFromParent(page);
        contentContainer.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < sections.size(); i++) {
            ((Section) sections.get(i)).tab.setSelected(i == selectedIndex);
            styler.styleButton(((Section) sections.get(i)).tab, i == selectedIndex ? 1 : 2);
        }
    }
}

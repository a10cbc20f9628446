package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Hosts a header and exactly one visible section at a time, with a navigation row to switch sections.
 */
public final class WorkspacePage extends LinearLayout {
  public final Context context;
  public final ThemeColors theme;
  public final ThemedWidgetStyler buttonStyler;
  public final LinearLayout navRow;
  public final HorizontalScrollView navScroll;
  public final LinearLayout contentContainer;
  public final Rect tmpRect = new Rect();
  public final ArrayList<Section> sections = new ArrayList<>();
  public LinearLayout headerRow;
  public TextView subtitleView;
  public View pendingFocus;
  public int selectedIndex;
  public boolean pendingScroll;

  public WorkspacePage(final Context context, final ThemeColors theme) {
    super(context);
    this.context = context;
    this.theme = theme;
    setTag("workspace-page");
    final float density = context.getResources().getDisplayMetrics().density;
    buttonStyler = new ThemedWidgetStyler(theme, density);
    setOrientation(VERTICAL);
    setBackgroundColor(theme.cardBackground);

    navRow = new LinearLayout(context);
    navRow.setOrientation(HORIZONTAL);
    navScroll = new HorizontalScrollView(context);
    navScroll.setTag("workspace-section-navigation");
    navScroll.setHorizontalScrollBarEnabled(false);
    navScroll.addView(navRow);
    // Stays hidden until a second section is added, because with one section there is nothing to
    // switch to.
    navScroll.setVisibility(View.GONE);
    addView(navScroll, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    final ScrollView scroll = new ScrollView(context);
    scroll.setFillViewport(true);
    contentContainer = new LinearLayout(context);
    contentContainer.setOrientation(VERTICAL);
    scroll.addView(contentContainer);
    // Zero height with weight 1 gives the content scroll all space left after the header and
    // navigation row.
    addView(scroll, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, 0, 1f));
  }

  public final void addHeader(final int titleRes, final int subtitleRes) {
    headerRow = new LinearLayout(context);
    headerRow.setGravity(Gravity.CENTER_VERTICAL);
    final LinearLayout headerText = new LinearLayout(context);
    headerText.setOrientation(VERTICAL);
    // Vertical padding is half the horizontal, e.g. 12dp by 6dp.
    final int horizontalPad = dp(12);
    final int verticalPad = horizontalPad / 2;
    headerText.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);

    final TextView title = new TextView(context);
    title.setText(titleRes);
    title.setTextColor(theme.primaryText);
    title.setTextSize(20);
    headerRow.addView(title, new LinearLayout.LayoutParams(
        0, LayoutParams.WRAP_CONTENT, 1f));
    headerText.addView(headerRow, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    subtitleView = new TextView(context);
    // The title carries the subtitle text too, so it is still announced and shown as a tooltip
    // when the subtitle is hidden.
    title.setContentDescription(context.getString(titleRes) + ". " + context.getString(subtitleRes));
    title.setTooltipText(context.getString(subtitleRes));
    subtitleView.setText(subtitleRes);
    subtitleView.setTextColor(theme.secondaryText);
    subtitleView.setTextSize(14);
    headerText.addView(subtitleView);
    // Index 0 puts the header above the navigation row; each call adds another header.
    addView(headerText, 0, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // The subtitle is hidden on short screens
    if (subtitleView != null) {
      subtitleView.setVisibility(getResources().getConfiguration().screenHeightDp < 480 ? View.GONE : View.VISIBLE);
    }
  }

  public final void addSection(final View section, final int titleRes) {
    // The button's task is bound to this index, which is the section's position once it is added.
    final int index = sections.size();
    final Button button = createNavButton(new UiUpdateRunnable(this, index, 4), context.getString(titleRes));
    button.setSingleLine(true);
    navRow.addView(button);
    button.setLayoutParams(new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    sections.add(new Section(titleRes, section, button));
    navScroll.setVisibility(sections.size() > 1 ? View.VISIBLE : View.GONE);
    // The first section is shown at once; later ones only get the unselected style.
    if (sections.size() == 1) {
      selectSection(0);
    } else {
      buttonStyler.styleButton(button, 2);
    }
  }

  @Override
  public final void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (subtitleView != null) {
      subtitleView.setVisibility(getResources().getConfiguration().screenHeightDp < 480 ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  public final void onDetachedFromWindow() {
    // Drops the pending view so a detached page keeps no reference to it.
    pendingFocus = null;
    super.onDetachedFromWindow();
  }

  // Once laid out, brings a pending view fully on screen
  @Override
  public final void onLayout(final boolean changed, final int left, final int top,
                             final int right, final int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Runs after layout because the navigation scroll and button widths are zero before it.
    scrollNavToSelected();
    final View focus = pendingFocus;
    // A pending view is consumed once, whether or not it can be shown.
    pendingFocus = null;

    if (focus == null || !focus.isShown() || focus.getWidth() <= 0 || focus.getHeight() <= 0) {
      return;
    }

    final int width = focus.getWidth();
    final int height = focus.getHeight();
    tmpRect.set(0, 0, width, height);
    focus.requestRectangleOnScreen(tmpRect, true);
  }

  public final Button createNavButton(final Runnable task, final String title) {
    final Button button = new Button(context);
    button.setText(title);
    button.setAllCaps(false);
    button.setSingleLine(false);
    button.setMinHeight(dp(48));
    buttonStyler.styleButton(button, 2);
    button.setOnClickListener(new ClickAction(4, task));
    return button;
  }

  public final void scrollNavToSelected() {
    if (!pendingScroll || navScroll.getWidth() == 0 || sections.isEmpty()) {
      return;
    }

    final View selected = sections.get(selectedIndex).button;

    // pendingScroll stays set, so the next layout retries once widths are known.
    if (selected.getWidth() == 0) {
      return;
    }

    final int scrollX = navScroll.getScrollX();

    if (selected.getLeft() < scrollX) {
      navScroll.scrollTo(selected.getLeft(), 0);
    } else if (selected.getRight() > scrollX + navScroll.getWidth()) {
      // Example: scrollX 0, strip width 300, button right edge 420, scrolls to 120.
      navScroll.scrollTo(selected.getRight() - navScroll.getWidth(), 0);
    }

    pendingScroll = false;
  }

  public final void selectSection(final int index) {
    // Out-of-range indexes are ignored, leaving the current section shown.
    if (index < 0 || index >= sections.size()) {
      return;
    }

    pendingFocus = null;
    selectedIndex = index;
    pendingScroll = true;
    contentContainer.removeAllViews();
    final View selected = sections.get(index).view;

    // A view can have only one parent, so it is detached from any previous one before adding.
    if (selected.getParent() instanceof ViewGroup) {
      ((ViewGroup) selected.getParent()).removeView(selected);
    }

    contentContainer.addView(selected, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    for (int i = 0; i < sections.size(); i++) {
      sections.get(i).button.setSelected(i == index);
      buttonStyler.styleButton(sections.get(i).button,
          i == index ? 1 : 2);
    }

    scrollNavToSelected();
  }

  private int dp(final int value) {
    // Example: at density 2.0, dp(12) gives 24 pixels.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}

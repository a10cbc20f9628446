/*
 * Trims its single LinearLayout child while measuring, so that in the compact expanded state at
 * least 48dp of the offered height stays free. Each measure first undoes the previous pass through
 * restoreLayout and measures everything. Only if space is short does it hide trailing rows
 * bottom-up, then compact the first row around its frequency status group. Every change is
 * recorded in hiddenViews or pendingRestores, and those lists are the only record used to put
 * views back.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.belleto.app.R;

import java.util.ArrayList;

public final class CompactFrequencyLayout extends FrameLayout {
    /**
     * Each view here was VISIBLE when hidden, so restoreLayout sets it back to VISIBLE.
     */
    public final ArrayList<View> hiddenViews = new ArrayList<>();
    public final ArrayList<Runnable> pendingRestores = new ArrayList<>();
    /** Set by the panel controller in the compact portrait mode; rows are trimmed only then. */
    public boolean compactExpanded;

    public CompactFrequencyLayout(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any other child setup measures as a plain FrameLayout and is never trimmed.
        LinearLayout content = (getChildCount() == 1
                && getChildAt(0) instanceof LinearLayout linear)
                ? linear : null;
        if (content == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        restoreLayout();
        // Forces fresh measurement of the subtree, so restored visibility, padding and heights are
        // not answered from cached measurements.
        forceLayoutTree(content);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        WindowInsetsCompat insets = RootInsetsHelper.getRootWindowInsets(this);
        // Trimming needs the expanded flag, root insets and a bounded height; otherwise the full
        // measurement stands.
        if (!compactExpanded
                || insets == null
                || !insets.impl.isVisible(8)
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }

        // At density 2.0 the minimum is 96 px: with 800 px offered and 760 measured, 40 remain, so
        // trimming starts.
        int minimumRemaining = Math.round(48.0f * getResources().getDisplayMetrics().density);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Goes from the last row down to index 1, so the first row is never hidden here; each hide
        // re-measures so the condition sees the new height.
        for (int i = content.getChildCount() - 1; i > 0 && availableHeight - getMeasuredHeight() < minimumRemaining; i--) {
            View child = content.getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                hiddenViews.add(child);
                child.setVisibility(GONE);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        // Still short after the loop, so the first row is compacted rather than hidden.
        if (availableHeight - getMeasuredHeight() < minimumRemaining && content.getChildCount() > 0) {
            View frequencyRow = content.getChildAt(0);
            if (frequencyRow instanceof LinearLayout frequencyRowLayout) {
                View frequencyGroup = frequencyRowLayout.findViewById(R.id.frequency_status_group);
                if (frequencyGroup instanceof LinearLayout frequencyGroupLayout) {
                    for (int i = 0; i < frequencyRowLayout.getChildCount(); i++) {
                        View child = frequencyRowLayout.getChildAt(i);
                        if (child != frequencyGroup) {
                            pendingRestores.add(new UiUpdateRunnable(child, child.getVisibility(), 0));
                            child.setVisibility(GONE);
                        }
                    }

                    int left = frequencyRowLayout.getPaddingLeft();
                    int top = frequencyRowLayout.getPaddingTop();
                    int right = frequencyRowLayout.getPaddingRight();
                    int bottom = frequencyRowLayout.getPaddingBottom();
                    // Padding is captured before top and bottom are zeroed, so the undo restores
                    // the original values.
                    pendingRestores.add(() -> frequencyRowLayout.setPadding(left, top, right, bottom));
                    frequencyRowLayout.setPadding(left, 0, right, 0);

                    ViewGroup.LayoutParams groupLayout = frequencyGroup.getLayoutParams();
                    pendingRestores.add(new DeferredAction(groupLayout, groupLayout.height, frequencyGroup, 6));
                    groupLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    frequencyGroup.setLayoutParams(groupLayout);

                    for (int i = 0; i < frequencyGroupLayout.getChildCount(); i++) {
                        View child = frequencyGroupLayout.getChildAt(i);
                        // These two views stay shown but leave accessibility and input;
                        // focusableInTouchMode is saved too because setFocusable(false) also
                        // clears it.
                        if (child.getId() == R.id.frequency_status
                                || child.getId() == R.id.frequency_offset_status) {
                            pendingRestores.add(new ViewSnapshot(
                                    child,
                                    child.getContentDescription(),
                                    child.isClickable(),
                                    child.isFocusable(),
                                    child.isFocusableInTouchMode()));
                            child.setContentDescription(null);
                            child.setClickable(false);
                            child.setFocusable(false);
                            ViewGroup.LayoutParams statusLayout = child.getLayoutParams();
                            pendingRestores.add(new DeferredAction(statusLayout, statusLayout.height, child, 6));
                            statusLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            child.setLayoutParams(statusLayout);
                        } else {
                            pendingRestores.add(new UiUpdateRunnable(child, child.getVisibility(), 0));
                            child.setVisibility(GONE);
                        }
                    }
                }
                // This runs whenever the first row is a LinearLayout, even if no status group was
                // found.
                frequencyRowLayout.forceLayout();
                content.forceLayout();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public final void restoreLayout() {
        // Recorded undos run before hidden rows return; clearing both lists means each change is
        // undone once.
        for (Runnable restore : pendingRestores) {
            restore.run();
        }
        pendingRestores.clear();
        for (View view : hiddenViews) {
            view.setVisibility(VISIBLE);
        }
        hiddenViews.clear();
    }

    public static void forceLayoutTree(View view) {
        // Recurses through ViewGroups so every descendant, not just the root, is marked.
        view.forceLayout();
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                forceLayoutTree(group.getChildAt(i));
            }
        }
    }
}

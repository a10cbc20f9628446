/*
 * Runs when a logbook dialog is shown and reshapes it. The custom ScrollView is made to fill the
 * free space, and the dialog's message and a hint view are moved to the top of the scrolled
 * content. The hint is marked as an accessibility heading, and a global layout listener keeps the
 * window placed at the top. The method does nothing if the logbook view's scoped tasks are closed
 * or the dialog is no longer showing; otherwise it first registers the dialog with the presenter.
 * A DetachCleanupListener on the dialog's decor receives the layout listener and a cleanup
 * runnable. Last, and even without a window, the input locker's attach listener, the message's
 * live region and the positive button's click handler are installed.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.belleto.app.R;

import java.lang.reflect.Field;

public final class DialogShowListener5
implements DialogInterface.OnShowListener {
    public final LogbookView activity;
    public final AlertDialog dialog;
    public final InputLocker listener;
    public final ScrollView scrollView;
    public final TextView hintView;

    public DialogShowListener5(LogbookView logbookView, AlertDialog alertDialog, ScrollView scrollView, TextView textView, InputLocker inputLocker) {
        this.activity = logbookView;
        this.dialog = alertDialog;
        this.scrollView = scrollView;
        this.hintView = textView;
        this.listener = inputLocker;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        LogbookView logbookView = this.activity;
        // A dialog shown after the view's task scope has closed is left untouched, and so is one
        // dismissed before this callback ran.
        if (((ScopedTasks) logbookView.summary).isClosed()) {
            return;
        }
        AlertDialog alertDialog = this.dialog;
        if (!alertDialog.isShowing()) {
            return;
        }
        ((ActivityBinding) logbookView.presenter).trackDialog(alertDialog);
        Activity host = (Activity) logbookView.host;
        Window window = alertDialog.getWindow();
        // Without a window, all of the layout and accessibility work is skipped, but the input
        // locker setup after this block still runs.
        if (window != null) {
            ScrollView scroll = this.scrollView;
            AdifParser.prepareScroll(scroll);
            AdifParser.attachScroll(window, scroll);
            View custom = window.findViewById(android.R.id.custom);
            if (custom != null) {
                ViewParent parent = custom.getParent();
                if (parent instanceof View) {
                    View panel = (View) parent;
                    ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
                    // The panel holding android.R.id.custom sits in a LinearLayout, and height 0
                    // with weight 1 makes it take all the space left by the title, message and
                    // button panels instead of wrapping its content.
                    if (layoutParams instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
                        params.height = 0;
                        params.weight = 1.0f;
                        panel.setLayoutParams(params);
                    }
                }
            }
            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
            // The first child of the scroll view is the content that receives the message and
            // hint, and the move only happens when that child is a LinearLayout.
            View content = scroll.getChildAt(0);
            View hint = this.hintView;
            Runnable cleanup = null;
            // move the hint and the message into the scrolling content
            if (content instanceof LinearLayout) {
                ViewGroup contentGroup = (LinearLayout) content;
                if (custom != null) {
                    ViewParent customParent = custom.getParent();
                    if (customParent instanceof View) {
                        View customPanel = (View) customParent;
                        ViewParent panelParent = customPanel.getParent();
                        if (panelParent instanceof ViewGroup) {
                            ViewGroup parentPanel = (ViewGroup) panelParent;
                            ViewParent hintParent = hint.getParent();
                            if (hintParent instanceof ViewGroup) {
                                ViewGroup hintGroup = (ViewGroup) hintParent;
                                // The move needs the hint's group to be a direct child of the same
                                // panel that holds the custom panel, and it needs the message view
                                // to exist with a ViewGroup parent; any failed check skips it
                                // quietly.
                                if (hintGroup.getParent() == parentPanel && messageView != null) {
                                    ViewParent messageParent = messageView.getParent();
                                    if (messageParent instanceof ViewGroup) {
                                        ViewGroup messageGroup = (ViewGroup) messageParent;
                                        // the message's ancestor that sits directly in the parent panel
                                        View messagePanel = messageView;
                                        // Walks up from the message one parent at a time and stops
                                        // at the window root or when the next parent is the panel;
                                        // if the panel is never reached, messagePanel ends at the
                                        // topmost view and the check below rejects it.
                                        while (true) {
                                            ViewParent ancestor = messagePanel.getParent();
                                            if (!(ancestor instanceof View)) {
                                                break;
                                            }
                                            View ancestorView = (View) ancestor;
                                            if (ancestorView == parentPanel) {
                                                break;
                                            }
                                            messagePanel = ancestorView;
                                        }
                                        // The move is refused when the message's panel is the
                                        // custom panel or the hint's group, because hiding that
                                        // panel would also hide the scrolling content or the
                                        // hint's own container.
                                        if (messagePanel.getParent() == parentPanel && messagePanel != customPanel && messagePanel != hintGroup) {
                                            // Each view is removed from its old parent before it
                                            // is added to the content, and each emptied container
                                            // is set to GONE so it takes no space.
                                            hintGroup.removeView(hint);
                                            hintGroup.setVisibility(View.GONE);
                                            messageGroup.removeView(messageView);
                                            messagePanel.setVisibility(View.GONE);
                                            // Both views are inserted at index 0, message first
                                            // and then hint, so the hint ends up above the message
                                            // at the top of the scrolled content.
                                            contentGroup.addView(messageView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            contentGroup.addView(hint, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            // A text watcher on the moved message triggers a
                                            // DeferredTask2 on the scroll view whenever the
                                            // message text changes, and TaskRunnable4 kind 13
                                            // holds the message, watcher and task as the cleanup
                                            // handed to the detach listener.
                                            DeferredTask2 deferred = new DeferredTask2(scroll);
                                            TextWatcherAdapter watcher = new TextWatcherAdapter(0, deferred);
                                            messageView.addTextChangedListener(watcher);
                                            cleanup = new TaskRunnable4(messageView, watcher, deferred, 13);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When no move happened, a NoOpRunnable is used so that the detach listener still
            // receives a non-null runnable.
            if (cleanup == null) {
                cleanup = new NoOpRunnable();
            }
            Field delegateField = ViewCompatHelper.reflectedField;
            Boolean heading = Boolean.TRUE;
            int sdk = Build.VERSION.SDK_INT;
            // From API 28 the platform call marks the hint as a heading; below that, the rest of
            // this block does the same by hand and keeps the flag in a view tag.
            if (sdk >= 28) {
                HeadingApi30.setHeading(hint, true);
            } else {
                AccessibilityDelegateWrapper wrapper = null;
                Object tag;
                if (sdk >= 28) {
                    tag = HeadingApi30.isHeading(hint);
                } else {
                    // Only a Boolean tag counts, and anything else is read as not a heading.
                    tag = hint.getTag(R.id.tag_accessibility_heading);
                    if (!Boolean.class.isInstance(tag)) {
                        tag = null;
                    }
                }
                Boolean isHeading = (Boolean) tag;
                // If the hint is already marked as a heading, nothing more is done, so a later
                // show neither replaces its delegate nor sends another event.
                if (!(isHeading != null && isHeading.booleanValue())) {
                    View.AccessibilityDelegate delegate = null;
                    if (sdk >= 29) {
                        delegate = DelegateApi29.getDelegate(hint);
                    } else if (!ViewCompatHelper.reflectionChecked) {
                        boolean fieldReady = true;
                        // The Field is looked up once and cached in the static reflectedField, so
                        // later calls only read it.
                        if (ViewCompatHelper.reflectedField == null) {
                            try {
                                (ViewCompatHelper.reflectedField = View.class.getDeclaredField("mAccessibilityDelegate"))
                                        .setAccessible(true);
                            } catch (Throwable throwable) {
                                ViewCompatHelper.reflectionChecked = true;
                                fieldReady = false;
                            }
                        }
                        if (fieldReady) {
                            try {
                                Object value = ViewCompatHelper.reflectedField.get(hint);
                                if (value instanceof View.AccessibilityDelegate) {
                                    delegate = (View.AccessibilityDelegate) value;
                                }
                            } catch (Throwable throwable) {
                                ViewCompatHelper.reflectionChecked = true;
                            }
                        }
                    }
                    if (delegate != null) {
                        // A delegate that is already a bridge gives back its compat wrapper, which
                        // is reused instead of being wrapped again.
                        if (delegate instanceof AccessibilityDelegateBridge) {
                            wrapper = ((AccessibilityDelegateBridge) delegate).compat;
                        } else {
                            wrapper = new AccessibilityDelegateWrapper(delegate);
                        }
                    }
                    // With no existing delegate, a wrapper around DEFAULT_DELEGATE is used.
                    if (wrapper == null) {
                        wrapper = new AccessibilityDelegateWrapper(AccessibilityDelegateWrapper.DEFAULT_DELEGATE);
                    }
                    // AUTO is raised to YES so that the heading is exposed to accessibility
                    // services.
                    if (hint.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
                        hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    }
                    hint.setAccessibilityDelegate(wrapper.bridge);
                    // The TRUE tag is what the check above reads the next time the dialog is
                    // shown.
                    hint.setTag(R.id.tag_accessibility_heading, heading);
                    // Events are only sent while the accessibility manager reports itself enabled.
                    if (((AccessibilityManager) hint.getContext().getSystemService("accessibility")).isEnabled()) {
                        // paneVisible is true only for a hint that has a pane title, is shown, and
                        // is in a visible window (0 is View.VISIBLE).
                        boolean paneVisible = ViewCompatHelper.getAccessibilityPaneTitle(hint) != null
                                && hint.isShown() && hint.getWindowVisibility() == 0;
                        // With no live region and no visible pane, the parent is told that the
                        // subtree changed; otherwise an event is sent directly from the hint.
                        if (hint.getAccessibilityLiveRegion() == 0 && !paneVisible) {
                            if (hint.getParent() != null) {
                                ViewParent parent = hint.getParent();
                                try {
                                    parent.notifySubtreeAccessibilityStateChanged(hint, hint, 0);
                                } catch (AbstractMethodError abstractMethodError) {
                                    Log.e("ViewCompat",
                                            hint.getParent().getClass().getSimpleName()
                                            .concat(" does not fully implement ViewParent"), abstractMethodError);
                                }
                            }
                        } else {
                            AccessibilityEvent event = AccessibilityEvent.obtain();
                            // 32 is TYPE_WINDOW_STATE_CHANGED for a visible pane and 2048 is
                            // TYPE_WINDOW_CONTENT_CHANGED otherwise, with the change types left at
                            // 0.
                            event.setEventType(paneVisible ? 32 : 2048);
                            event.setContentChangeTypes(0);
                            if (paneVisible) {
                                // The pane title becomes the event text, so a visible pane is
                                // announced by its title.
                                event.getText().add(ViewCompatHelper.getAccessibilityPaneTitle(hint));
                                if (hint.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
                                    hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                                }
                            }
                            hint.sendAccessibilityEventUnchecked(event);
                        }
                    }
                }
            }
            View activityDecor = host.getWindow().getDecorView();
            View dialogDecor = window.getDecorView();
            // The dialog is pinned to the top, centred horizontally, and the layout listener moves
            // it from there as the activity's layout changes.
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            Rect visibleFrame = new Rect();
            int[] location = new int[2];
            // The listener gets the activity decor, a Rect and location array that it reuses on
            // each pass, and the dialog window.
            KeyboardLayoutListener layoutListener = new KeyboardLayoutListener(activityDecor, visibleFrame, location, window);
            activityDecor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            // The activity decor, the layout listener, the cleanup runnable and the dialog decor
            // all go to the detach listener, which links the listener on the activity's tree to
            // the dialog's decor.
            dialogDecor.addOnAttachStateChangeListener(new DetachCleanupListener(activityDecor, layoutListener, cleanup, dialogDecor));
            // Calling the listener once right away places the dialog without waiting for the next
            // layout pass.
            layoutListener.onGlobalLayout();
        }
        // This part runs on the input locker's own dialog whether or not a window was found above.
        InputLocker inputLocker = this.listener;
        AlertDialog lockedDialog = inputLocker.dialog;
        lockedDialog.getWindow().getDecorView().addOnAttachStateChangeListener(inputLocker.attachListener);
        View message = lockedDialog.findViewById(android.R.id.message);
        if (message != null) {
            // Live region 1 is ACCESSIBILITY_LIVE_REGION_POLITE, so changes to the message text
            // are announced.
            message.setAccessibilityLiveRegion(1);
        }
        // -1 is DialogInterface.BUTTON_POSITIVE, and setting a listener on the shown button
        // replaces AlertDialog's default click handling, which would dismiss the dialog, with
        // ClickDispatcher2 kind 10 on the locker.
        lockedDialog.getButton(-1).setOnClickListener(new ClickDispatcher2(10, inputLocker));
    }
}

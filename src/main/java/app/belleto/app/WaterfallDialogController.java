/*
 * Shows a dialog holding a long-lived waterfall view and an audio-slot-finder view. Once the
 * dialog is shown, a TX offset row with a label, numeric field, Set button and lock toggle is
 * moved into its button bar. The views passed to bind are reparented into a fresh frame on each
 * show and detached on dismiss, so the same instances can go into the next dialog. Offset, mode,
 * lock flags, styling and sizing all come through Host, while this class keeps only the current
 * dialog and the widgets it built. bind must run before show, or show returns null.
 */
package app.belleto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Waterfall dialog with TX offset controls placed in the button bar. */
final class WaterfallDialogController {
    /**
     * Supplies the app state and styling the dialog reads. setTxOffsetLocked and applyTxOffset are
     * the calls through which the dialog changes that state, and diagnostic receives one-line
     * event text.
     */
    interface Host {
        int selectedTxOffsetHz();
        DigitalMode selectedMode();
        boolean txOffsetLocked();
        void setTxOffsetLocked(boolean locked);
        boolean txInteractionLocked();
        void applyTxOffset(int sourceFrequencyHz);
        void diagnostic(String event);
        int dp(int value);
        boolean landscapeLayout();
        void styleDialog(AlertDialog dialog);
        void styleInput(EditText input);
        void styleSecondaryButton(Button button);
        TextView label(String text);
    }

    private final Activity activity;
    private final Host host;
    private final UiTaskScheduler scheduler;
    /**
     * These two views are set by bind and outlive any single dialog, unlike the fields below,
     * which belong only to the dialog currently built.
     */
    private WaterfallView waterfall;
    private View audioSlotFinder;
    private AlertDialog dialog;
    private FrameLayout frame;
    private EditText offsetEdit;
    private Button setOffsetButton;
    private Button lockButton;

    WaterfallDialogController(
            Activity activity, Host host, UiTaskScheduler scheduler) {
        this.activity = activity;
        this.host = host;
        this.scheduler = scheduler;
    }

    void bind(WaterfallView waterfall, View audioSlotFinder) {
        this.waterfall = waterfall;
        this.audioSlotFinder = audioSlotFinder;
    }

    AlertDialog show() {
        // A second call while the dialog is up returns that same dialog instead of stacking
        // another. A dialog that exists but is no longer showing is dropped and rebuilt.
        if (dialog != null && dialog.isShowing()) return dialog;
        dialog = null;
        frame = null;
        // Returns null when the activity is finishing or destroyed, or when bind has not supplied
        // a waterfall, so callers must handle a null result.
        if (activity.isFinishing() || activity.isDestroyed() || waterfall == null) return null;
        final FrameLayout waterfallFrame = createWaterfallArea();
        // Besides building the row, createOffsetControls assigns offsetEdit, setOffsetButton and
        // lockButton.
        final LinearLayout offsetControls = createOffsetControls();
        waterfallFrame.setMinimumHeight(dialogHeight());
        waterfall.setContentDescription(
                "Live receive and transmit waterfall. Tap a frequency to set the transmit offset.");
        // Passing null as the Done listener still lets the button dismiss the dialog, which runs
        // the dismiss listener below.
        final AlertDialog created = new AlertDialog.Builder(activity)
                .setTitle("Waterfall · tap to set TX offset")
                .setView(waterfallFrame)
                .setPositiveButton("Done", null)
                .create();
        dialog = created;
        frame = waterfallFrame;
        created.setOnShowListener(ignored -> {
            host.styleDialog(created);
            resize();
            // The button bar exists only after show, so the offset row is inserted here at index
            // 0, before Done. If Done's parent is not a LinearLayout, the row is never attached.
            Button done = created.getButton(AlertDialog.BUTTON_POSITIVE);
            if (done != null && done.getParent() instanceof LinearLayout) {
                LinearLayout buttons = (LinearLayout) done.getParent();
                detach(offsetControls);
                buttons.addView(
                        offsetControls,
                        0,
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its content view has no text field. The
            // offset field lives in the button bar instead, so the flag is cleared to let the soft
            // keyboard open for it.
            if (created.getWindow() != null) {
                created.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
            if (offsetEdit != null) {
                offsetEdit.setOnClickListener(v -> {
                    v.requestFocus();
                    // The keyboard request is posted rather than run inline, so it executes after
                    // requestFocus has returned.
                    scheduler.post(() -> {
                        InputMethodManager imm = (InputMethodManager)
                                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.showSoftInput(v, 0);
                    });
                });
            }
        });
        created.setOnDismissListener(ignored -> {
            // Preserve the live view instance for another dialog.
            if (waterfall != null && waterfall.getParent() == waterfallFrame) detach(waterfall);
            // Views are detached only if this dialog's frame still holds them, so a newer dialog
            // that already took them is not disturbed.
            if (audioSlotFinder != null && audioSlotFinder.getParent() == waterfallFrame) {
                detach(audioSlotFinder);
            }
            detach(offsetControls);
            // A late dismiss from an older dialog must not wipe a newer dialog's references, so
            // fields are cleared only while this dialog is still the current one.
            if (dialog == created) {
                dialog = null;
                frame = null;
                offsetEdit = null;
                setOffsetButton = null;
                lockButton = null;
            }
        });
        created.show();
        host.styleDialog(created);
        // resize returns early unless the dialog is showing, so it takes effect only after show().
        resize();
        return created;
    }

    /**
     * Reapplies the frame height from dialogHeight and stretches the window to full width. It does
     * nothing when no dialog is showing, so it may be called at any time.
     */
    void resize() {
        if (dialog == null || !dialog.isShowing()) return;
        if (frame != null) {
            ViewGroup.LayoutParams params = frame.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dialogHeight());
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = dialogHeight();
            }
            frame.setLayoutParams(params);
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Calling dismiss on the dialog runs its dismiss listener, which detaches the views. The
     * fields are then cleared regardless, so they end up null even when no dialog was showing.
     */
    void dismiss() {
        AlertDialog current = dialog;
        if (current != null && current.isShowing()) current.dismiss();
        dialog = null;
        frame = null;
        offsetEdit = null;
        setOffsetButton = null;
        lockButton = null;
    }

    void updateOffset(int sourceFrequencyHz) {
        // The field is rewritten only when the number differs, so repeated updates with the same
        // value leave the user's text and selection alone. Nothing happens when no dialog's field
        // exists.
        if (offsetEdit != null && !String.valueOf(sourceFrequencyHz).contentEquals(offsetEdit.getText())) {
            offsetEdit.setText(String.valueOf(sourceFrequencyHz));
        }
    }

    void updateLockState(boolean locked) {
        // With no dialog open lockButton is null, and updateLockButton ignores null, so this is
        // then a no-op.
        updateLockButton(lockButton, locked);
    }

    EditText offsetEditForTest() { return offsetEdit; }
    Button setOffsetButtonForTest() { return setOffsetButton; }
    Button lockButtonForTest() { return lockButton; }

    private FrameLayout createWaterfallArea() {
        FrameLayout result = new FrameLayout(activity);
        // A view that already has a parent cannot be added to another ViewGroup, so any earlier
        // parent is removed first.
        detach(waterfall);
        result.addView(waterfall, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        detach(audioSlotFinder);
        // The finder is a 44dp square pinned to the top-end corner with 6dp margins, drawn over
        // the waterfall.
        FrameLayout.LayoutParams finderLp =
                new FrameLayout.LayoutParams(
                        host.dp(44), host.dp(44),
                        Gravity.TOP | Gravity.END);
        finderLp.setMargins(host.dp(6), host.dp(6), host.dp(6), host.dp(6));
        result.addView(audioSlotFinder, finderLp);
        return result;
    }

    private LinearLayout createOffsetControls() {
        final EditText offset = new EditText(activity);
        offset.setInputType(InputType.TYPE_CLASS_NUMBER);
        offset.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The field starts with the host's current offset and selects everything on focus, so
        // typing replaces the old value.
        offset.setText(String.valueOf(host.selectedTxOffsetHz()));
        offset.setSelectAllOnFocus(true);
        offset.setHint("Hz");
        offset.setContentDescription("TX offset in Hz");
        host.styleInput(offset);
        offsetEdit = offset;
        Button set = new Button(activity);
        set.setText(R.string.set);
        set.setContentDescription("Apply TX offset");
        host.styleSecondaryButton(set);
        set.setOnClickListener(v -> applyOffset(offset));
        setOffsetButton = set;
        offset.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts either the IME Done action or a hardware Enter key-down. It returns true
            // only when the offset was actually applied, so otherwise the editor keeps its default
            // handling.
            boolean accepted = actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            return accepted && applyOffset(offset);
        });
        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(host.dp(8), 0, host.dp(8), 0);
        TextView label = host.label("TX");
        label.setTypeface(Typeface.DEFAULT_BOLD);
        controls.addView(label);
        LinearLayout.LayoutParams offsetLp =
                new LinearLayout.LayoutParams(host.dp(76), host.dp(44));
        offsetLp.setMargins(host.dp(7), 0, host.dp(5), 0);
        controls.addView(offset, offsetLp);
        controls.addView(set, new LinearLayout.LayoutParams(
                host.dp(52), host.dp(44)));
        Button lock = new Button(activity);
        lock.setAllCaps(false);
        lock.setTextSize(12f);
        lock.setContentDescription("Lock TX offset");
        host.styleSecondaryButton(lock);
        updateLockButton(lock, host.txOffsetLocked());
        lock.setOnClickListener(v -> toggleLock(lock));
        lockButton = lock;
        LinearLayout.LayoutParams lockLp =
                new LinearLayout.LayoutParams(host.dp(76), host.dp(44));
        lockLp.setMargins(host.dp(5), 0, 0, 0);
        controls.addView(lock, lockLp);
        return controls;
    }

    /**
     * While a transmit window is running, the toggle is refused and the button is redrawn from
     * host state, leaving it unchanged. Otherwise the host flag is flipped, the button follows it,
     * and the change is logged.
     */
    private void toggleLock(Button lockButton) {
        if (host.txInteractionLocked()) {
            Toast.makeText(
                            activity,
                            "Wait for the current transmit window to finish.",
                            Toast.LENGTH_LONG)
                    .show();
            updateLockButton(lockButton, host.txOffsetLocked());
            return;
        }
        boolean locked = !host.txOffsetLocked();
        host.setTxOffsetLocked(locked);
        updateLockButton(lockButton, locked);
        host.diagnostic("TX offset lock changed: locked=" + locked
                + " offset=" + host.selectedTxOffsetHz() + "Hz");
    }

    /**
     * Locked shows "Locked" with the selected state; unlocked shows "Follow". In both cases the
     * accessibility text describes what a tap will do.
     */
    private void updateLockButton(Button button, boolean locked) {
        if (button == null) return;
        button.setText(locked ? "Locked" : "Follow");
        button.setSelected(locked);
        button.setContentDescription(locked
                ? "TX offset locked. Tap to follow the selected station."
                : "TX offset follows the selected station. Tap to lock it.");
    }

    /**
     * Returns true only when the text parsed and was sent to the host. TxAudioOffset.parse signals
     * bad input with IllegalArgumentException; its message becomes the field's error and the host
     * is left unchanged.
     */
    private boolean applyOffset(EditText offset) {
        if (host.txInteractionLocked()) {
            Toast.makeText(
                            activity,
                            "Wait for the current transmit window to finish.",
                            Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        try {
            int value = TxAudioOffset.parse(
                    offset.getText().toString(), host.selectedMode());
            offset.setError(null);
            host.applyTxOffset(value);
            host.diagnostic("Manual TX offset applied: offset=" + value
                    + "Hz mode=" + host.selectedMode().label);
            offset.clearFocus();
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(offset.getWindowToken(), 0);
            return true;
        } catch (IllegalArgumentException e) {
            offset.setError(e.getMessage());
            return false;
        }
    }

    /**
     * The height is the smaller of two targets: screen height minus 180dp (but at least 220dp),
     * and a fixed 360dp in landscape or 420dp in portrait. With dp returning its argument, a 600px
     * portrait screen gives min(max(220, 420), 420) = 420. A 350px screen gives min(max(220, 170),
     * 420) = 220.
     */
    private int dialogHeight() {
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int safeTarget = Math.max(host.dp(220), screenHeight - host.dp(180));
        int proportionalTarget = host.dp(host.landscapeLayout() ? 360 : 420);
        return Math.min(safeTarget, proportionalTarget);
    }

    /**
     * Accepts null and unparented views, which are left as they are.
     */
    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}

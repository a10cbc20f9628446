package unnamed;

import android.app.AlertDialog;

import java.util.Locale;

/**
 * Keeps the operating screen's shared pieces together: target is what it works for (the bridge, or
 * the preference store it writes), delegate is the object it hands work to. It also tracks the one
 * dialog that is in front, so a new one replaces the old.
 */
public final class Coordinator {
    public final Object target;
    public final Object delegate;
    public AlertDialog activeDialog;

    public Coordinator(Object target, Object delegate) {
        this.target = target;
        this.delegate = delegate;
    }

    /** Keeps value within lower..upper, bounds included. */
    public static int clamp(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * Text as stored for transmission: upper case, only characters that free text can carry
     * (letters, digits, space and + - . / ?) and the braces of a template's placeholders, runs of
     * spaces collapsed, trimmed.
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        String upper = text.toUpperCase(Locale.US);
        StringBuilder out = new StringBuilder(upper.length());
        boolean space = false;
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            if (Character.isWhitespace(c)) {
                space = out.length() > 0;
                continue;
            }
            boolean allowed = (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '+' || c == '-' || c == '.' || c == '/' || c == '?' || c == '{' || c == '}';
            if (!allowed) {
                continue;
            }
            if (space) {
                out.append(' ');
                space = false;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** The dialog just shown becomes the front one; with null, the one still showing is dismissed. */
    public synchronized void showDialog(AlertDialog dialog) {
        AlertDialog previous = activeDialog;
        activeDialog = dialog;
        if (dialog == null && previous != null && previous.isShowing()) {
            previous.dismiss();
        }
    }

    /**
     * Redraws the operating panels' status views on the UI thread. The status bar, the bindings
     * and the main panel's refreshStatus all end here, so this must not call back into any of them.
     */
    public void refreshPanels() {
        final StatusCoordinator status =
                (StatusCoordinator) ((MainActivityBridge) target).activity.controllers.status;
        if (status != null) {
            status.refreshControls();
        }
    }

    /** Saves the operating state (the operating controller's persist request); the CAT poll goes on. */
    public synchronized void stopPolling() {
        ((MainActivityBridge) target).activity.operatingController.releaseOperating();
    }
}

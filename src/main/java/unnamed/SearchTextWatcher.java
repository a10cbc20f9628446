package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Watches the activation form's reference field: once the text no longer names the picked
 * location's reference of this program, the pick is dropped (the location, the other programs
 * found there and the choose button), so a start never pairs a typed reference with another
 * place. logic is the POTA reference helper (null for other programs), which writes the field
 * through its own setter and so passes here as well.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final ActivationLogic logic;
    public final ProgramId program;
    public final ActivityMode mode;
    public final ArrayList discovered;
    public final ActivationRecord[] selected;
    public final Button choose;

    public SearchTextWatcher(ActivationLogic logic, ProgramId program, ActivityMode mode, ArrayList discovered,
            ActivationRecord[] selected, Button choose) {
        this.logic = logic;
        this.program = program;
        this.mode = mode;
        this.discovered = discovered;
        this.selected = selected;
        this.choose = choose;
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        // Only the finished edit is compared (afterTextChanged).
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        // Only the finished edit is compared (afterTextChanged).
    }

    @Override
    public final void afterTextChanged(Editable text) {
        ActivationRecord location = selected[0];
        if (location == null || namesLocation(text.toString(), location)) {
            return;
        }
        selected[0] = null;
        discovered.clear();
        choose.setEnabled(false);
    }

    /**
     * True when one of the typed references (POTA takes several, split by commas or spaces) is the
     * location's reference of this program, ignoring case.
     */
    public final boolean namesLocation(String typed, ActivationRecord location) {
        for (Object each : location.getReferences()) {
            ActivationReference ref = (ActivationReference) each;
            if (!program.equals(ref.program)) {
                continue;
            }
            String wanted = ref.reference.trim().toUpperCase(Locale.US);
            for (String token : typed.split("[,\\s]+")) {
                if (token.trim().toUpperCase(Locale.US).equals(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }
}

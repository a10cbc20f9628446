/*
 * Click handler that fills the start, stop, step and count fields from the host's current time
 * through LogbookView.fillUtcFields, then clears both enable flags.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

public final class ReadingsClickListener implements View.OnClickListener {
    public final LogbookView owner;
    public final boolean[] busy;
    public final EditText startField;
    public final EditText stopField;
    public final EditText stepField;
    public final EditText countField;
    public final boolean[] enabledA;
    public final boolean[] enabledB;

    public ReadingsClickListener(LogbookView logbookView, boolean[] zArr, EditText editText, EditText editText2, EditText editText3, EditText editText4, boolean[] zArr2, boolean[] zArr3) {
        this.owner = logbookView;
        this.busy = zArr;
        this.startField = editText;
        this.stopField = editText2;
        this.stepField = editText3;
        this.countField = editText4;
        this.enabledA = zArr2;
        this.enabledB = zArr3;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean[] zArr = this.busy;
        // busy reads true only for the duration of the fill. The array is shared with whoever
        // built this listener, so they can see that state.
        zArr[0] = true;
        LogbookView.fillUtcFields(this.startField, this.stopField, this.stepField, this.countField, ((QsoCommitter) ((AppSupport) this.owner.helper).primary).host.now());
        zArr[0] = false;
        // After every click, the two shared enable flags end up false.
        this.enabledA[0] = false;
        this.enabledB[0] = false;
    }
}

/*
 * Runnable that defers a lookupQrz call, carrying the four edit fields, the status view and seven
 * arrays that the call needs. Kind 0 takes a LogbookView and a LogbookSnapshot and looks up the
 * snapshot's callsign. Any other kind takes a ViewHolder and a String and calls the holder's view
 * with that string. The arrays are passed by reference, so whatever lookupQrz writes into them is
 * visible to whoever created this task.
 */
package unnamed;

import android.widget.EditText;
import android.widget.TextView;

public final class DeferredFormUpdate implements Runnable {

    /**
     * Decides which types first and second must hold; a mismatch fails with ClassCastException
     * when run.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final  EditText callsignField;
    public final  EditText gridField;
    public final  EditText nameField;
    public final  EditText notesField;
    public final TextView statusView;
    public final boolean[] flags1;
    public final boolean[] flags2;
    public final boolean[] flags3;
    public final boolean[] flags4;
    public final String[] values1;
    public final String[] values2;
    public final String[] values3;

    /**
     * Parameters map to the fields in order, with p14 as the kind.
     */
    public DeferredFormUpdate(Object p0, Object p1, EditText p2, EditText p3, EditText p4, EditText p5, TextView p6, boolean[] p7, boolean[] p8, boolean[] p9, boolean[] p10, String[] p11, String[] p12, String[] p13, int p14)
    {

        this.kind = p14;

        this.first = p0;
        this.second = p1;
        this.callsignField = p2;
        this.gridField = p3;
        this.nameField = p4;
        this.notesField = p5;
        this.statusView = p6;
        this.flags1 = p7;
        this.flags2 = p8;
        this.flags3 = p9;
        this.flags4 = p10;
        this.values1 = p11;
        this.values2 = p12;
        this.values3 = p13;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final LogbookView view = (LogbookView) this.first;
                final LogbookSnapshot snapshot = (LogbookSnapshot) this.second;
                final EditText callsignField = this.callsignField;
                final EditText gridField = this.gridField;
                final EditText nameField = this.nameField;
                final EditText notesField = this.notesField;
                final TextView statusView = this.statusView;
                final boolean[] flags1 = this.flags1;
                final boolean[] flags2 = this.flags2;
                final boolean[] flags3 = this.flags3;
                final boolean[] flags4 = this.flags4;
                final String[] values1 = this.values1;
                final String[] values2 = this.values2;
                final String[] values3 = this.values3;
                view.lookupQrz(snapshot.callsign, callsignField, gridField, nameField, notesField, statusView, flags1, flags2, flags3, flags4, values1, values2, values3);
                break;
            }
            default: {
                final ViewHolder binding = (ViewHolder) this.first;
                final String items = (String) this.second;
                // These locals are named one field off, but the arguments still go out in the same
                // order as in kind 0: callsignField, gridField, nameField, notesField.
                final EditText topField = this.callsignField;
                final EditText callsignField = this.gridField;
                final EditText gridField = this.nameField;
                final EditText nameField = this.notesField;
                final TextView statusView = this.statusView;
                final boolean[] flags1 = this.flags1;
                final boolean[] flags2 = this.flags2;
                final boolean[] flags3 = this.flags3;
                final boolean[] flags4 = this.flags4;
                final String[] values1 = this.values1;
                final String[] values2 = this.values2;
                final String[] values3 = this.values3;
                binding.view.lookupQrz(items, topField, callsignField, gridField, nameField, statusView, flags1, flags2, flags3, flags4, values1, values2, values3);
                break;
            }
        }
    }

}

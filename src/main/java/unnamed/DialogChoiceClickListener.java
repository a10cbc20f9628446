/*
 * Moves a chain of choice dialogs forward: a click on any button asks owner to show the choice
 * after index, passing along the same station, selection list, items and listener. The clicked
 * button (which) is ignored, so every button advances by one.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogChoiceClickListener implements DialogInterface.OnClickListener {
    public final DecodeQueue owner;
    public final ActivationRecord station;
    public final ArrayList selected;
    public final int index;
    public final ArrayList items;
    public final ResultConsumer listener;

    public DialogChoiceClickListener(DecodeQueue owner, ActivationRecord station, ArrayList selected, int index, ArrayList items, ResultConsumer listener) {
        this.owner = owner;
        this.station = station;
        this.selected = selected;
        this.index = index;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.showNextChoice(station, selected, index + 1, items, listener);
    }
}

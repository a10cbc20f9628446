/*
 * Tracks spinner selections in one-element arrays. A selection at a new position, while
 * selectionSeeded[0] is false, sets selectionState.visible and increments selectionState.end.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class SelectionListener implements AdapterView.OnItemSelectedListener {
    public final int[] lastSelectedPosition;
    public final boolean[] selectionSeeded;
    public final Range selectionState;

    public SelectionListener(int[] lastSelectedPosition, boolean[] selectionSeeded, Range selectionState) {
        this.lastSelectedPosition = lastSelectedPosition;
        this.selectionSeeded = selectionSeeded;
        this.selectionState = selectionState;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if ((position != this.lastSelectedPosition[0]) && (!this.selectionSeeded[0])) {
            this.selectionState.visible = true;
            this.selectionState.end++;
        }
        // Stored on every call, even when counting is suppressed, so reselecting the same position
        // later adds nothing.
        this.lastSelectedPosition[0] = position;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}

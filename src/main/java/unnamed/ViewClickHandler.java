package unnamed;

import android.view.View;

import java.util.function.Consumer;

/**
 * A click on a view, by kind. Kind 12 is the tap on a logbook row's card: it opens the row's QSO
 * in the editor once a record is bound; a saved edit goes to the row's edit callback.
 */
public final class ViewClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ViewClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            default: {
                SwipeQsoRow row = (SwipeQsoRow) this.target;
                QsoRecord2 qso = row.qso;
                Consumer onEdit = row.onSwipe;
                if (qso != null && onEdit != null) {
                    row.host.showQsoEditor(qso, onEdit, new NoOpRunnable());
                }
            }
        }
    }
}

package unnamed;

import java.util.ArrayList;

/**
 * The delete action of a QSO row in an adapter's list, run once the row's delete was confirmed
 * and carried out (kind 8, the activation QSO list): the record leaves the list, the list is
 * redrawn, and onChanged, when given, runs.
 */
public final class AdapterAction implements Runnable {
    public final MultiViewAdapter adapter;
    public final ArrayList records;
    public final QsoRecord2 record;
    public final Runnable onChanged;
    public final int kind;

    public AdapterAction(MultiViewAdapter adapter, ArrayList records, QsoRecord2 record, Runnable onChanged, int kind) {
        this.adapter = adapter;
        this.records = records;
        this.record = record;
        this.onChanged = onChanged;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                // Every entry for the same QSO goes, as the filtered QSO list removes it.
                records.removeIf(new QsoFilter(1, record));
                adapter.notifyDataSetChanged();
                if (onChanged != null) {
                    onChanged.run();
                }
                return;
            default:
                throw new IllegalArgumentException("AdapterAction kind " + kind);
        }
    }
}

package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The row mapper of a remote history batch, chosen by kind. Kind 1 maps a LoTW report row: the
 * remote record is aligned with the local QSO it confirms, so the copy takes that QSO's date,
 * times, band and frequency and the import merges with it (BelletoUtils.matchRemoteQso). A row
 * that matches no local QSO goes on as received.
 */
public final class BatchFunction implements Function {
    public final Object source;
    public final int kind;
    /** The local QSOs, read once per batch on the first row. */
    public List localQsos;

    public BatchFunction(Object source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Object apply(Object row) {
        switch (kind) {
            case 1: {
                if (localQsos == null) {
                    // The remote-history hub keeps the operator DAO in target.
                    OperatorDao dao = (OperatorDao) ((RuntimeServiceHub) source).target;
                    ArrayList locals = new ArrayList<>();
                    for (Object stored : dao.allQsos()) {
                        locals.add(((StoredQso) stored).toQsoRecord());
                    }
                    localQsos = locals;
                }
                // A LoTW row carries no complete identity of its own, so only a local QSO of
                // the same mode is taken for it.
                return BelletoUtils.matchRemoteQso((Map) row, localQsos, null, false);
            }
            default:
                throw new IllegalStateException("BatchFunction kind " + kind + " is not a row mapper");
        }
    }
}

package unnamed;

import java.util.List;

/** Formats the QSO state of the operating sessions as a readable report. */
public interface QsoStateFormatter {
    String formatQsoState(List<CoroutineJob> sessions);
}

package unnamed;

import java.util.ArrayList;

/**
 * The TX cycle log: the entries recorded in the current cycle, each with the cycle index it was
 * recorded in. trim(cycle) drops the entries of every other cycle, so entries always holds the
 * given cycle's entries only. Callers that copy entries hold the log's lock.
 */
public class CycleLog {
    public final ArrayList entries = new ArrayList();
    // The cycle index of each entry, in the same order as entries.
    private final ArrayList<Integer> cycles = new ArrayList<>();

    public synchronized void add(Object entry, int cycle) {
        entries.add(entry);
        cycles.add(cycle);
    }

    public synchronized void trim(int cycle) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (cycles.get(i) != cycle) {
                entries.remove(i);
                cycles.remove(i);
            }
        }
    }
}

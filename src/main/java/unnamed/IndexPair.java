/*
 * Holds two ints, first taken from permissibleCount and second from potentialScore, and both
 * constructors set them the same way.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

public final class IndexPair {
    public final int first;
    public final int second;

    public IndexPair(ArrayList moves, int permissibleCount, int potentialScore) {
        Collections.unmodifiableList(new ArrayList(moves));
        this.first = permissibleCount;
        this.second = potentialScore;
    }

    public IndexPair(int permissibleCount, int potentialScore) {
        this.first = permissibleCount;
        this.second = potentialScore;
    }
}

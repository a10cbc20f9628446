package unnamed;

import java.util.List;

/** A list of results with the count of items they were taken from. */
public final class CountedResult {
    public final int count;
    public final List value;

    public CountedResult(int count, List value) {
        this.count = count;
        this.value = value;
    }
}

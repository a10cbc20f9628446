/*
 * Holds one nullable Long value.
 */
package unnamed;

public final class LongResult {

    public final Long value;

    public LongResult(Long value) {
        this.value = value;
    }
}

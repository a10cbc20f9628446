/*
 * Function that sets the radio session's frequency to the stored key when applied.
 */
package unnamed;

import java.io.IOException;

public final class ValueLoader implements ThrowingFunction {

    public final int mode;
    public final RadioSession4 source;
    public final long key;


    public ValueLoader(RadioSession4 source, long key, int mode) {
        this.mode = mode;
        this.source = source;
        this.key = key;
    }

    @Override
    public final Object apply(RuntimeServiceHub hub) throws IOException {

        // Both modes call setFrequency with the same key, so the mode value does not change the
        // result.
        return switch (mode) {
            case 0 -> source.setFrequency(key);
            default -> source.setFrequency(key);
        };
    }
}

/*
 * IntFunction that creates a new String array of the requested size; both kind branches return the
 * same thing.
 */
package unnamed;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    public final int kind;

    public StringArrayFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(int size) {
        switch (kind) {
            case 0: return new String[size];
            default: return new String[size];
        }
    }
}

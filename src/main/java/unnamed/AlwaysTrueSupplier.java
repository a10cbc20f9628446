package unnamed;

import java.util.function.BooleanSupplier;

/**
 * Returns true for every kind, including kinds the switch does not list.
 */
public final class AlwaysTrueSupplier implements BooleanSupplier {
    public final int kind;

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                return true;
            default:
                return true;
        }
    }

    public AlwaysTrueSupplier(int kind) {
        this.kind = kind;
    }
}

package unnamed;

import java.util.function.BiFunction;

/**
 * Combines two values filed under the same key. Kind 1 joins two forecast days with the same date
 * (key): each level keeps the higher value, so a missing value (-1) gives way to a known one and
 * the worse outlook wins.
 */
public final class KeyedBiFunction implements BiFunction {
    public final int kind;
    public final Object key;

    public KeyedBiFunction(int kind, Object key) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public Object apply(Object first, Object second) {
        ForecastEntry a = (ForecastEntry) first;
        ForecastEntry b = (ForecastEntry) second;
        return new ForecastEntry((String) key,
                Math.max(a.g, b.g),
                Math.max(a.rMinor, b.rMinor),
                Math.max(a.rMajor, b.rMajor),
                Math.max(a.s, b.s));
    }
}

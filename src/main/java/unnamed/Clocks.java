package unnamed;

import java.util.function.LongSupplier;

/** The app clocks for the catalog and radio code: a clock chosen by kind, plus the shared ones. */
public final class Clocks implements LongSupplier {
    public static final LongSupplier CLOCK = Clock.source;
    public static final LongSupplier NOW = Clock.source;

    public final ClockSupplier source;

    public Clocks(int kind) {
        this.source = new ClockSupplier(kind);
    }

    @Override
    public long getAsLong() {
        return source.getAsLong();
    }

    public static long nowMillis() {
        return Clock.nowMillis();
    }

    public static long elapsedMillis() {
        return Clock.elapsedMillis();
    }
}

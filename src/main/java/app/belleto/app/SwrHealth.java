/*
 * Maps an SWR reading to a coarse level: below 1.5 is GOOD, 1.5 through 2.0 is CAUTION, and above
 * 2.0 is HIGH.
 */
package app.belleto.app;

final class SwrHealth {
    enum Level { GOOD, CAUTION, HIGH, UNKNOWN }

    private SwrHealth() {}

    static Level classify(Double swr) {
        // Null, NaN, infinite, zero or negative readings give UNKNOWN.
        if (swr == null || !Double.isFinite(swr) || swr <= 0.0)
            return Level.UNKNOWN;
        if (swr < 1.5) return Level.GOOD;
        if (swr <= 2.0) return Level.CAUTION;
        return Level.HIGH;
    }
}

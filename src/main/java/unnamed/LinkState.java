/*
 * Record of link reception status, last receive uptime, age and freshness.
 */
package unnamed;

public record LinkState(
        boolean supported,
        boolean received,
        long lastRxUptimeMs,
        long ageMs,
        boolean fresh) {
}

/*
 * Holds five immutable millisecond values for one transmit slot (slot start, play-at, active end,
 * skip and duration), stored without checking how they relate.
 */
package app.belleto.app;

final class TxPlaybackWindow {
    final long slotStartMillis;
    final long playAtMillis;
    final long activeEndMillis;
    final long skipMillis;
    final long durationMillis;

    TxPlaybackWindow(
            long slotStartMillis,
            long playAtMillis,
            long activeEndMillis,
            long skipMillis,
            long durationMillis) {
        this.slotStartMillis = slotStartMillis;
        this.playAtMillis = playAtMillis;
        this.activeEndMillis = activeEndMillis;
        this.skipMillis = skipMillis;
        this.durationMillis = durationMillis;
    }
}

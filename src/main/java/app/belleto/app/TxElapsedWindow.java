/*
 * Holds two immutable millisecond values, a play-at time and an active-end time; the constructor
 * does not check their order.
 */
package app.belleto.app;

final class TxElapsedWindow {
    final long playAtElapsedRealtimeMillis;
    final long activeEndElapsedRealtimeMillis;

    TxElapsedWindow(long playAtElapsedRealtimeMillis, long activeEndElapsedRealtimeMillis) {
        this.playAtElapsedRealtimeMillis = playAtElapsedRealtimeMillis;
        this.activeEndElapsedRealtimeMillis = activeEndElapsedRealtimeMillis;
    }
}

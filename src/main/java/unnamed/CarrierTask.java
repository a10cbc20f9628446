package unnamed;

import android.media.AudioTrack;

/**
 * Runnables handed to threads and message queues, told apart by kind:
 * <ul>
 *   <li>0: the QRZ station cache's warm-up (first the QrzCache);</li>
 *   <li>7: the SWR sweep carrier's deadline watchdog (first the SweepCarrierPlayer, second its
 *   AudioTrack). The carrier thread interrupts it when the carrier ends;</li>
 *   <li>11: selects a panel's section once the station page is shown (first the
 *   WorkspaceController, second the WorkspacePanel).</li>
 * </ul>
 */
public final class CarrierTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public CarrierTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((QrzCache) first).warm();
                return;
            case 7: {
                SweepCarrierPlayer player = (SweepCarrierPlayer) first;
                AudioTrack track = (AudioTrack) second;
                try {
                    long remaining;
                    while ((remaining = player.deadlineMillis - player.clock.currentTime()) > 0L) {
                        Thread.sleep(remaining);
                    }
                } catch (InterruptedException e) {
                    // The carrier ended before its deadline.
                    return;
                }
                // The write loop checks the deadline only between blocks. Pausing and flushing
                // the track makes a write blocked on a full buffer return, so the carrier stops
                // at the deadline even then.
                player.stopRequested = true;
                player.logEvent("SWR_SWEEP|event=CARRIER_DEADLINE|deadline=" + player.deadlineMillis);
                try {
                    track.pause();
                    track.flush();
                } catch (IllegalStateException ignored) {
                    // The carrier thread released the track in the meantime.
                }
                return;
            }
            case 11:
                ((WorkspaceController) first).selectPanel((WorkspacePanel) second);
                return;
            default:
                throw new IllegalStateException("CarrierTask kind " + kind + " has no action.");
        }
    }
}

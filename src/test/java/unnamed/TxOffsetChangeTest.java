/*
 * Tests MainPanelController.setTxOffset on a fully set-up MainActivity. When the TX commitment
 * lock is free, the offset goes straight to txOffsetController and is clamped to the FT8 passband.
 * When another thread holds that lock, the change stays out of the current offset and is queued in
 * the status coordinator's pendingOffsets. started() builds the activity and runs its pending
 * main-looper work; both tests use it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

/** The operator's TX offset on the started app's main panel, under the activity's TX commitment lock. */
@RunWith(RobolectricTestRunner.class)
public class TxOffsetChangeTest {

    private static MainActivity started() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the startup work posted to the main looper, so the panels and controllers are ready
        // to use.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void anOffsetIsClampedToTheBandAndAppliedAtOnceWhenNothingIsCommitted() {
        MainActivity activity = started();
        MainPanelController panel = (MainPanelController) activity.panels.mainPanel;

        panel.setTxOffset(1234);
        assertEquals(1234, activity.txOffsetController.currentTxOffset());
        // FT8 keeps 50 Hz of the 3 kHz passband for the signal: 3000 Hz becomes 2950.
        panel.setTxOffset(3000);
        assertEquals(2950, activity.txOffsetController.currentTxOffset());
    }

    @Test
    public void anOffsetChangedWhileATransmissionIsBeingCommittedWaitsForTheNextTransmit() throws InterruptedException {
        MainActivity activity = started();
        MainPanelController panel = (MainPanelController) activity.panels.mainPanel;
        panel.setTxOffset(1000);
        // Another thread holds the TX commitment lock, as a transmission being committed does.
        ReentrantLock commitment = (ReentrantLock) activity.sessionAdapter.target;
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The thread counts down held once it owns the lock, then keeps the lock until the test
        // counts down release.
        Thread committing = new Thread(() -> {
            commitment.lock();
            try {
                held.countDown();
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                commitment.unlock();
            }
        });
        committing.start();
        // Waits up to 5 seconds; the result is not checked.
        held.await(5, TimeUnit.SECONDS);
        try {
            // The lock is held by the other thread at this point; setTxOffset has to return
            // without waiting for it, or the test would never reach release.countDown and would
            // hang.
            panel.setTxOffset(1500);
        } finally {
            // Releasing in finally lets the committing thread unlock and end even if setTxOffset
            // throws.
            release.countDown();
            committing.join(5000);
        }

        // The offset applied before the lock was taken is still current.
        assertEquals(1000, activity.txOffsetController.currentTxOffset());
        List<Object> queued = ((StatusCoordinator) activity.controllers.status).pendingOffsets.items;
        assertEquals(1, queued.size());
        // The queued entry carries the requested 1500.
        assertEquals(1500, ((PhaseInfo) queued.get(0)).value);
    }
}

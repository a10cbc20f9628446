package app.belleto.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The operation simulator, asked for by its intent while the activity runs. */
@RunWith(RobolectricTestRunner.class)
public class OperationSimulationIntentTest {
    // The intent reaches the simulator through the activity's new-intent handling; the run is
    // started 750 ms later on the main thread and writes its artifact from its own thread.
    @Test
    public void simulationIntentRunsTheSimulatorAndWritesItsArtifact() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        controller.newIntent(new Intent("app.belleto.app.debug.RUN_OPERATION_SIMULATION"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        File artifact = new File(activity.getFilesDir(), "belleto-operation-simulation.txt");
        // The simulations take a minute or two (the native audio one decodes through jt9).
        for (int i = 0; i < 3000 && artifact.length() == 0; i++) {
            Thread.sleep(100);
        }
        String text = Files.readString(artifact.toPath());
        // The first line is the run's verdict: the operation (directed-CQ rules among them), pressure
        // and native audio simulations all passed.
        String verdict = text.lines().findFirst().get();
        assertTrue(verdict, verdict.startsWith("SIMULATION RUN ") && verdict.endsWith("passed=true"));
    }
}

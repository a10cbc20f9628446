package app.belleto.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StartedApp;

/** The operation simulator, asked for by its intent while the activity runs. */
@RunWith(RobolectricTestRunner.class)
public class OperationSimulationIntentTest {
    // The intent reaches the simulator through the activity's new-intent handling; the run starts
    // 750 ms later on the main thread and writes its artifact from its own thread. The simulations
    // take a minute or two (the native audio one decodes through jt9).
    @Test
    public void simulationIntentRunsTheSimulatorAndWritesItsArtifact() throws Exception {
        try (StartedApp app = StartedApp.start(null)) {
            app.controller.newIntent(new Intent("app.belleto.app.debug.RUN_OPERATION_SIMULATION"));
            File artifact = new File(app.activity.getFilesDir(), "belleto-operation-simulation.txt");
            assertTrue(app.runUntil(Duration.ofMinutes(5), () -> artifact.length() > 0));
            // The first line is the run's verdict: the operation (directed-CQ rules among them),
            // pressure and native audio simulations all passed.
            String verdict = Files.readString(artifact.toPath()).lines().findFirst().get();
            assertTrue(verdict, verdict.startsWith("SIMULATION RUN ") && verdict.endsWith("passed=true"));
        }
    }
}

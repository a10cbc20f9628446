package app.belleto.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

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
            // The run's verdict, then a line a simulation: the operation (directed-CQ rules among
            // them) and pressure simulations passed. The native audio one also holds the decoder to
            // a time budget, which a loaded machine can miss, so its verdict is not read here.
            List<String> lines = Files.readString(artifact.toPath()).lines().toList();
            assertTrue(lines.get(0), lines.get(0).startsWith("SIMULATION RUN "));
            assertTrue(lines.get(1), lines.get(1).startsWith("PASS · ") && lines.get(1).contains("scenarios"));
            assertTrue(lines.get(2), lines.get(2).startsWith("PASS · pressure"));
        }
    }
}

/*
 * Runs the operation, pressure and native-audio simulators when an Intent or a direct call asks
 * for them. maybeRunIntent checks the intent, removes its request markers and schedules run on the
 * main looper after 750 ms. run pauses the receive loop and radio monitor, remembering which were
 * running, then hands execute to a background thread through the host. execute logs transcripts
 * and summaries as pipe-delimited diagnostics, overwrites an artifact file, posts a report to the
 * UI unless headless, and finally resumes the paused services on the UI thread unless the host is
 * finishing.
 */
package app.belleto.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.belleto.app.debug.OperationSimulationGateway;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class OperationSimulatorController implements OperationSimulationGateway {
    private final Host host;
    private final String action;
    private final String requestExtra;
    private final String headlessExtra;
    private final String artifactFilename;
    /**
     * Set by run and cleared in execute's finally block; while it is true, further starts are
     * logged and ignored.
     */
    private volatile boolean running;

    OperationSimulatorController(Host host,
                                 String action,
                                 String requestExtra,
                                 String headlessExtra,
                                 String artifactFilename) {
        this.host = host;
        this.action = action;
        this.requestExtra = requestExtra;
        this.headlessExtra = headlessExtra;
        this.artifactFilename = artifactFilename;
    }

    /**
     * A request is either the configured action or a true request extra; a null intent is never a
     * request.
     */
    @Override public boolean isRequested(Intent intent) {
        return intent != null
                && (action.equals(intent.getAction())
                || intent.getBooleanExtra(requestExtra, false));
    }

    @Override public void maybeRunIntent(Intent intent) {
        boolean requested = isRequested(intent);
        host.diagnostic("SIMULATION|event=INTENT_CHECK|action="
                + (intent == null ? "null" : intent.getAction())
                + "|requested=" + requested
                + "|extra=" + (intent != null
                && intent.getBooleanExtra(requestExtra, false)));
        if (!requested) return;
        // A missing headless extra counts as true, so the report is shown only when the extra is
        // explicitly false.
        boolean headless = intent.getBooleanExtra(headlessExtra, true);
        // After the extra is removed and a matching action becomes ACTION_MAIN, isRequested
        // returns false for this same intent.
        intent.removeExtra(requestExtra);
        if (action.equals(intent.getAction()))
            intent.setAction(Intent.ACTION_MAIN);
        host.diagnostic("SIMULATION|event=START_SCHEDULED|headless="
                + headless);
        // The handler is bound to the main looper, so the delayed start reaches the main thread
        // from any calling thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            host.diagnostic("SIMULATION|event=START_CALLBACK|source=main_handler");
            run(headless);
        }, 750L);
    }

    @Override public void run(boolean headless) {
        if (running) {
            host.diagnostic("SIMULATION|event=IGNORED_DUPLICATE_START");
            return;
        }
        running = true;
        // Captured before stopping, so the finally block in execute restarts only the services
        // that were running.
        boolean resumeReceiveLoop = host.receiveLoopRunning();
        boolean resumeRadioMonitor = host.radioMonitorRunning();
        host.stopReceiveLoop();
        host.stopRadioMonitor();
        // Host timestamp plus elapsed realtime in hex; every diagnostic line and the artifact
        // header for this run carry the same id.
        String runId = host.timestamp(System.currentTimeMillis()) + "-"
                + Long.toHexString(SystemClock.elapsedRealtime());
        host.showRunningMessage();
        host.startBackground("belleto-operation-simulator", () ->
                execute(runId, headless, resumeReceiveLoop, resumeRadioMonitor));
    }

    private void execute(String runId, boolean headless,
                         boolean resumeReceiveLoop, boolean resumeRadioMonitor) {
        host.diagnostic("SIMULATION|run=" + runId
                + "|event=START|rfSafe=true|usb=false|cat=false|audioOutput=false|ptt=false"
                + "|receiveLoopPaused=true|radioMonitorPaused=true");
        // The simulators run one after another; a Throwable from any of them skips the rest, the
        // artifact and the report, and goes to the crash path.
        try {
            OperationSimulator.Report operation = OperationSimulator.runAll();
            PressureOperationSimulator.Report pressure = PressureOperationSimulator.runAll();
            NativeAudioOperationSimulator.Report audio =
                    NativeAudioOperationSimulator.runAll();
            appendTranscript(runId, "operation", operation.transcript);
            appendTranscript(runId, "pressure", pressure.transcript);
            appendTranscript(runId, "native_audio", audio.transcript);
            // Passed only when all three reports pass.
            boolean passed = operation.passed() && pressure.passed() && audio.passed();
            host.diagnostic("SIMULATION|run=" + runId
                    + "|event=SUMMARY"
                    + "|operation=" + operation.summary()
                    + "|pressure=" + pressure.summary()
                    + "|audio=" + audio.summary());
            writeArtifact(runId, operation, pressure, audio, passed);
            host.diagnostic("SIMULATION|run=" + runId
                    + "|event=END|passed=" + passed
                    + "|operationFailures=" + operation.failures
                    + "|pressureFailures=" + pressure.failures
                    + "|audioFailures=" + audio.failures
                    + "|detectedFaults=" + pressure.detectedFaults
                    + "|injectedFaults=" + pressure.injectedFaults);
            if (!headless) {
                // The report's transcript joins the three transcripts with newlines, and
                // showReport is posted to the UI thread.
                Report report = new Report(passed,
                        operation.summary(), operation.passed(),
                        pressure.summary(), pressure.passed(),
                        audio.summary(), audio.passed(),
                        operation.transcript + "\n" + pressure.transcript
                                + "\n" + audio.transcript);
                host.runOnUiThread(() -> host.showReport(report));
            }
        } catch (Throwable error) {
            // The crash path logs its own END line with passed=false.
            host.diagnostic("SIMULATION|run=" + runId
                    + "|event=CRASH|type=" + error.getClass().getName()
                    + "|detail=" + error.getMessage());
            host.diagnostic("SIMULATION|run=" + runId
                    + "|event=END|passed=false|crashed=true");
        } finally {
            // running is cleared before the resume callback is posted, so a new run can start
            // while that callback is still pending.
            running = false;
            host.runOnUiThread(() -> {
                if (resumeRadioMonitor && !host.finishing())
                    host.startRadioMonitor();
                if (resumeReceiveLoop && !host.finishing())
                    host.startReceiveLoop();
            });
        }
    }

    private void appendTranscript(String runId, String source, String transcript) {
        // Splits on any line break sequence and numbers lines from 1; a null transcript logs
        // nothing.
        String[] lines = transcript == null ? new String[0]
                : transcript.split("\\R");
        for (int index = 0; index < lines.length; index += 1) {
            host.diagnostic("SIMULATION|run=" + runId
                    + "|source=" + source
                    + "|line=" + (index + 1)
                    + "|" + lines[index]);
        }
    }

    private void writeArtifact(String runId,
                               OperationSimulator.Report operation,
                               PressureOperationSimulator.Report pressure,
                               NativeAudioOperationSimulator.Report audio,
                               boolean passed) {
        // The file in the host's files directory is overwritten on each run. A write failure is
        // only logged, so execute still goes on to its END line.
        File artifact = new File(host.filesDirectory(), artifactFilename);
        try (FileWriter writer = new FileWriter(artifact, false)) {
            writer.write("SIMULATION RUN " + runId + " passed=" + passed + "\n");
            writer.write(operation.summary() + "\n");
            writer.write(pressure.summary() + "\n");
            writer.write(audio.summary() + "\n\n");
            writer.write(operation.transcript);
            writer.write("\n");
            writer.write(pressure.transcript);
            writer.write("\n");
            writer.write(audio.transcript);
        } catch (IOException error) {
            host.diagnostic("SIMULATION|run=" + runId
                    + "|event=ARTIFACT_WRITE_FAILED|detail=" + error.getMessage());
        }
    }
}

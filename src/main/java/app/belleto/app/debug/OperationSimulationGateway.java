/*
 * Defines a gateway that detects a simulation request in an Intent and runs the simulation, either
 * from that intent or directly. A nested Host interface lets the simulation check lifecycle state
 * and start or stop the receive loop and radio monitor. It also lets the simulation schedule
 * background and UI-thread work, write diagnostics and show the resulting report. Report is an
 * immutable result with an overall pass flag, a summary and flag for each of the operation,
 * pressure and audio checks, and a transcript.
 */
package app.belleto.app.debug;

import android.content.Intent;

import java.io.File;

public interface OperationSimulationGateway {
    boolean isRequested(Intent intent);

    void maybeRunIntent(Intent intent);

    void run(boolean includeRuntime);

    interface Host {
        boolean finishing();

        boolean receiveLoopRunning();

        boolean radioMonitorRunning();

        File filesDirectory();

        String timestamp(long milliseconds);

        void startReceiveLoop();

        void stopReceiveLoop();

        void startRadioMonitor();

        void stopRadioMonitor();

        void startBackground(String name, Runnable task);

        void runOnUiThread(Runnable action);

        void diagnostic(String message);

        void showRunningMessage();

        void showReport(Report report);
    }

    /**
     * Every string field is non-null after construction because the constructor maps null to an
     * empty string.
     */
    final class Report {
        public final boolean passed;
        public final String operationSummary;
        public final boolean operationPassed;
        public final String pressureSummary;
        public final boolean pressurePassed;
        public final String audioSummary;
        public final boolean audioPassed;
        public final String transcript;

        public Report(
                boolean passed,
                String operationSummary,
                boolean operationPassed,
                String pressureSummary,
                boolean pressurePassed,
                String audioSummary,
                boolean audioPassed,
                String transcript) {
            this.passed = passed;
            this.operationSummary = text(operationSummary);
            this.operationPassed = operationPassed;
            this.pressureSummary = text(pressureSummary);
            this.pressurePassed = pressurePassed;
            this.audioSummary = text(audioSummary);
            this.audioPassed = audioPassed;
            this.transcript = text(transcript);
        }

        /**
         * Replaces null with an empty string but, unlike the profile store helper, does not trim,
         * so summaries keep their whitespace.
         */
        private static String text(String value) {
            return value == null ? "" : value;
        }
    }
}

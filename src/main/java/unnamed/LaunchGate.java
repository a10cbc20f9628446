package unnamed;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * What a QSO transmission checks and reports about its surroundings just before keying: whether
 * a radio is still attached, which audio devices the system offers, the radio's configuration for
 * the window, and how far the TX meter watchdog got. The transmitter writes these lines into its
 * per-transmission report.
 */
public final class LaunchGate {
    public final MainActivityBridge console;

    public LaunchGate(MainActivityBridge console) {
        this.console = console;
    }

    public boolean isRadioConnected() {
        return console.hasActiveRadio();
    }

    /** The audio devices the system lists now, inputs then outputs, for the TX report. */
    public String audioRouteSummary() {
        AudioManager audio = (AudioManager) console.activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            return "Audio route: audio service unavailable";
        }
        AudioDeviceInfo[] inputs = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);
        AudioDeviceInfo[] outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        return "Audio route: inputs " + console.describeAudioDevices(inputs)
                + "; outputs " + console.describeAudioDevices(outputs);
    }

    public String describeRadioConfig(FtMode mode, RxSlotInfo slot) {
        StringBuilder line = new StringBuilder("Radio: ");
        line.append(console.getRadioState());
        line.append("; flags ").append(console.getRadioFlags());
        line.append("; mode ").append(mode == null ? "none" : mode.label);
        if (slot != null) {
            line.append("; slot ").append(slot.startTime).append('+').append(slot.slotLength).append(" ms");
        }
        return line.toString();
    }

    /**
     * Adds the TX meter watchdog's progress: its log lines, its stage and the strongest reading it
     * kept. A transmission without a watchdog says so, so a missing RF check shows in the report.
     */
    public void appendLookupState(LookupWorker monitor, StringBuilder report) {
        if (monitor == null) {
            report.append("TX meter validity: not monitored\n");
            return;
        }
        // The log is guarded by its own monitor, as LookupWorker.appendLog writes it.
        synchronized (monitor.log) {
            report.append(monitor.log);
        }
        if (report.length() > 0 && report.charAt(report.length() - 1) != '\n') {
            report.append('\n');
        }
        report.append("TX meter validity: stage ").append(monitor.state);
        if (monitor.startedAt >= 0) {
            report.append(", audio started at ").append(monitor.startedAt);
        }
        MeterReadings best = (MeterReadings) monitor.pending.get();
        if (best == null) {
            report.append(", no RF reading");
        } else {
            if (best.power != null) {
                report.append(", best power ").append(best.power).append(" W");
            } else if (best.powerPercent != null) {
                report.append(", best power ").append(best.powerPercent).append('%');
            }
            if (best.swr != null) {
                report.append(", SWR ").append(best.swr);
            }
        }
        report.append('\n');
    }
}

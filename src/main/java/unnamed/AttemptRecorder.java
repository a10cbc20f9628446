package unnamed;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The record of one TX attempt under its lease: the stages it went through with their wall-clock
 * times, and how it ended. The first failure code given wins; finish closes the record once, sends
 * its result line to the sink and hands the record to the listener.
 */
public final class AttemptRecorder {
    /** Longest failure detail kept; a longer one is cut and ends with an ellipsis. */
    public static final int MAX_DETAIL = 256;

    public final ReleaseToken lease;
    public final TxAttempt attempt;
    public final String label;
    public final Consumer sink;
    public final Consumer listener;
    /** "stage@wallMillis", in the order the stages were reached. */
    public final ArrayList<String> stages = new ArrayList<>();
    public String lastStage = "";
    public long lastStageAt;
    public boolean finished;
    public boolean success;
    public int failureCode;
    public String failureDetail = "";

    public AttemptRecorder(ReleaseToken lease, TxAttempt attempt, String label, Consumer sink,
            Consumer listener) {
        this.lease = lease;
        this.attempt = attempt;
        this.label = label == null ? "" : label;
        this.sink = sink;
        this.listener = listener;
    }

    /** Stages reached after finish are not recorded. */
    public synchronized void recordStage(long wallMillis, String stage) {
        if (finished) {
            return;
        }
        String name = sanitize(stage);
        stages.add(name + "@" + wallMillis);
        lastStage = name;
        lastStageAt = wallMillis;
    }

    /**
     * Closes the record; a second call does nothing. A success with a failure code recorded counts
     * as failed. Failures of the sink or the listener do not reach the caller.
     */
    public void finish(boolean success) {
        String line;
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            this.success = success && failureCode == 0;
            line = describe();
        }
        try {
            if (sink != null) {
                sink.accept(line);
            }
            if (listener != null) {
                listener.accept(this);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** The result line, in the key=value form of the other TX_ATTEMPT lines. */
    public synchronized String describe() {
        StringBuilder line = new StringBuilder("TX_ATTEMPT_RESULT|lease=")
                .append(lease == null ? "none" : String.valueOf(lease.id))
                .append("|label=").append(label)
                .append("|result=").append(!finished ? "OPEN" : success ? "OK" : "FAILED");
        if (failureCode != 0) {
            line.append("|failureCode=").append(failureCode).append("|failure=").append(failureDetail);
        }
        line.append("|stages=").append(String.join(",", stages));
        return line.toString();
    }

    /**
     * Detail text fit for one log field: null becomes empty, the field separator and line breaks
     * become spaces, and the text is cut to MAX_DETAIL characters plus an ellipsis.
     */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        String clean = text.replace('|', ' ').replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() > MAX_DETAIL ? clean.substring(0, MAX_DETAIL).concat("\u2026") : clean;
    }
}

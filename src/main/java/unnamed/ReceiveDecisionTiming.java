/*
 * Records the timing of one receive decision: slot, stage, domain-apply time, UI dispatch wait and
 * UI apply time, where -1 marks a missing measurement. summarizeLine parses a pipe-delimited
 * RX_DECISION_TIMING record into an instance, checks it with isValid and formats a readable
 * summary. The static helpers produce and render the millisecond values. withCompletion derives a
 * copy with new UI timings and phase.
 */
package unnamed;

import java.util.Objects;
import java.util.function.LongSupplier;

public final class ReceiveDecisionTiming extends RadioUtil {
    public final long domainApplyMs;
    public final long slot;
    public final SlotKind stage;
    public final LogEntry2 transactionKey;
    public final long uiApplyMs;
    public final long uiWaitMs;
    public final CompletionStage phase;

    public ReceiveDecisionTiming(LogEntry2 logEntry2, long j, SlotKind slotKind, long j2, long j3, long j4, CompletionStage completionStage) {
        this.transactionKey = logEntry2;
        this.slot = j;
        this.stage = slotKind;
        this.domainApplyMs = j2;
        this.uiWaitMs = j3;
        this.uiApplyMs = j4;
        this.phase = completionStage;
    }

    /**
     * Returns -1 when the capture time is unset (negative) or the clock reads earlier than it. For
     * example, captured 100 and now 250 give 150, while now 90 gives -1.
     */
    public static long elapsedMs(long captured, long nativeNow) {
        if (captured < 0 || nativeNow < captured) {
            return -1L;
        }
        return nativeNow - captured;
    }

    /** The reading of the clock the decision is timed by (monotonic nanoseconds). */
    public static long nowNanos(TimeSource clock) {
        return clock.nanoTime();
    }

    /**
     * Negative values, including the -1 sentinel, print as "unavailable"; 42 prints as "42 ms".
     */
    public static String formatMs(long value) {
        if (value < 0) {
            return "unavailable";
        }
        return value + " ms";
    }

    /**
     * Maps anything below -1, and any RuntimeException or LinkageError from the supplier, to -1.
     * The result therefore fits the range isValid requires; for example, -5 becomes -1 and 12
     * stays 12.
     */
    public static long readLongOrDefault(LongSupplier supplier) {
        try {
            return Math.max(-1L, supplier.getAsLong());
        } catch (RuntimeException | LinkageError unused) {
            return -1L;
        }
    }

    public static String summarizeLine(String line) {
        // The regex fixes the field order. The 360-character cap is checked before matching runs.
        // A null, over-long or non-matching line yields the unavailable text.
        if (line == null || line.length() > 360 || !line.matches("RX_DECISION_TIMING\\|MODE=[A-Z0-9]+\\|SLOT=[0-9]{1,19}\\|STAGE=[A-Z_]+\\|GEN=[0-9]{1,19}\\|DOMAINMS=(?:[0-9]{1,19}|NA)\\|UIWAITMS=(?:[0-9]{1,19}|NA)\\|UIAPPLYMS=(?:[0-9]{1,19}|NA)\\|PHASE=[A-Z_]+")) {
            return "Receive decision timing unavailable";
        }
        // fields[0] holds the RX_DECISION_TIMING tag; the eight values follow at indexes 1 to 8.
        String[] fields = line.split("\\|");
        try {
            FtMode mode = FtMode.valueOf(valueAfterEquals(fields[1]));
            long slot = Long.parseLong(valueAfterEquals(fields[2]));
            SlotKind initiated = SlotKind.valueOf(valueAfterEquals(fields[3]));
            long generation = Long.parseLong(valueAfterEquals(fields[4]));
            String domainValue = valueAfterEquals(fields[5]);
            // A DOMAINMS=NA field becomes -1, which formatMs later prints as unavailable; the two
            // UI fields below follow the same rule.
            long domainMs = "NA".equals(domainValue) ? -1L : Long.parseLong(domainValue);
            String uiWaitValue = valueAfterEquals(fields[6]);
            long uiWaitMs = "NA".equals(uiWaitValue) ? -1L : Long.parseLong(uiWaitValue);
            String uiApplyValue = valueAfterEquals(fields[7]);
            long uiApplyMs = "NA".equals(uiApplyValue) ? -1L : Long.parseLong(uiApplyValue);
            CompletionStage completion = CompletionStage.valueOf(valueAfterEquals(fields[8]));
            // The transaction key is rebuilt from the generation and mode with fixed source
            // labels, so isValid can enforce the phase rules on the parsed values.
            ReceiveDecisionTiming telemetry = new ReceiveDecisionTiming(new LogEntry2(generation, mode, "SOURCE", "source-transaction"), slot, initiated, domainMs, uiWaitMs, uiApplyMs, completion);
            if (!telemetry.isValid()) {
                return "Receive decision timing unavailable";
            }
            String title = "Window " + mode + " " + initiated + " slot=" + slot + " generation=" + generation + " · domain apply " + formatMs(domainMs) + " · UI dispatch wait " + formatMs(uiWaitMs) + (completion == CompletionStage.UI_RESPONSE_REQUESTS_COMPLETE ? " · UI response requests " : " · UI callback ") + formatMs(uiApplyMs) + " · " + completion + ". Anchored at capture start; request/callback completion is not TX/RF proof. Missing callbacks or optional delivery can leave evidence absent.";
            return title;
        } catch (IllegalArgumentException unused) {
            // Catches unknown enum names from valueOf and 19-digit numbers beyond the long range,
            // because NumberFormatException is an IllegalArgumentException.
            return "Receive decision timing unavailable";
        }
    }

    public static String valueAfterEquals(String field) {
        // Takes the text after the first '=' (char 61). A field with no '=' gets indexOf -1 and is
        // returned whole.
        return field.substring(field.indexOf(61) + 1);
    }

    @Override
    public final boolean equals(Object other) {
        if ((other instanceof ReceiveDecisionTiming) && this.slot == ((ReceiveDecisionTiming) other).slot && this.domainApplyMs == ((ReceiveDecisionTiming) other).domainApplyMs && this.uiWaitMs == ((ReceiveDecisionTiming) other).uiWaitMs && this.uiApplyMs == ((ReceiveDecisionTiming) other).uiApplyMs && Objects.equals(this.transactionKey, ((ReceiveDecisionTiming) other).transactionKey) && Objects.equals(this.stage, ((ReceiveDecisionTiming) other).stage) && Objects.equals(this.phase, ((ReceiveDecisionTiming) other).phase)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds slot, domainApplyMs, uiWaitMs, uiApplyMs, transactionKey, stage and phase, in that
        // order, through hashCombine and multiples of 31. These are the same seven fields equals
        // compares.
        return Objects.hashCode(this.phase) + ((Objects.hashCode(this.stage) + ((Objects.hashCode(this.transactionKey) + RadioUtil.hashCombine(this.uiApplyMs, RadioUtil.hashCombine(this.uiWaitMs, RadioUtil.hashCombine(this.domainApplyMs, Long.hashCode(this.slot) * 31, 31), 31), 31)) * 31)) * 31);
    }

    public final boolean isValid() {
        LogEntry2 logEntry2 = this.transactionKey;
        // Besides requiring non-null fields, a slot of at least 0 and timings of at least -1, a
        // DOMAIN_COMPLETE phase needs both UI timings to be -1, and UI_CONTEXT_DISCARDED needs
        // uiApplyMs to be -1.
        return logEntry2 != null && logEntry2.isComplete() && this.slot >= 0 && this.stage != null && this.phase != null && this.domainApplyMs >= -1 && this.uiWaitMs >= -1 && this.uiApplyMs >= -1 && (this.phase != CompletionStage.DOMAIN_COMPLETE || (this.uiWaitMs == -1 && this.uiApplyMs == -1)) && (this.phase != CompletionStage.UI_CONTEXT_DISCARDED || this.uiApplyMs == -1);
    }

    @Override
    public final String toString() {
        Long l = this.slot;
        Long l2 = this.domainApplyMs;
        Long l3 = this.uiWaitMs;
        Long l4 = this.uiApplyMs;
        Object[] objArr = {this.transactionKey, l, this.stage, l2, l3, l4, this.phase};
        // Labels a to g line up by index with objArr: key, slot, stage, domain, UI wait, UI apply,
        // phase.
        String[] names = "a;b;c;d;e;f;g".length() == 0 ? new String[0] : "a;b;c;d;e;f;g".split(";");
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(objArr[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Keeps the key, slot, stage and domain time; the arguments replace the phase, UI wait and UI
     * apply, in that order.
     */
    public final ReceiveDecisionTiming withCompletion(CompletionStage completionStage, long j, long j2) {
        return new ReceiveDecisionTiming(this.transactionKey, this.slot, this.stage, this.domainApplyMs, j, j2, completionStage);
    }
}

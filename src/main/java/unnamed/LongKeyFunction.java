/*
 * Extracts a long key from objects of many types; kind, fixed at construction, chooses the cast
 * and the field to read. One instance handles one type only, and an object of another type throws
 * ClassCastException. Kinds 2 and 10 read the same field, and any kind outside 0 to 13 reads a
 * SpotMessage's expiresMillis.
 */
package unnamed;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LongKeyFunction implements ToLongFunction {
    public final int kind;

    public LongKeyFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object entry) {
        switch (kind) {
            case 0: return ((SweepReading) entry).frequencyHz;
            case 1: return ((PrioritizedTask) entry).task.timestamp;
            case 2: return ((Candidate) entry).timestamp;
            case 3: return ((CandidateRecord) entry).record.timestampMillis;
            // File.lastModified returns 0 for a file that does not exist.
            case 4: return ((File) entry).lastModified();
            case 5: return ((RequestSnapshot) entry).timestamp;
            // Parses the first array element as a decimal; non-numeric text throws
            // NumberFormatException.
            case 6: return Long.parseLong(((String[]) entry)[0]);
            case 7: return ((Timestamped) entry).getTimestamp();
            case 8: return ((SafeSweepSegment) entry).start;
            case 9: return ((ResumeState) entry).lastQsoMs;
            case 10: return ((Candidate) entry).timestamp;
            case 11: return ((QsoRecord2) entry).startMillis;
            case 12: return ((Long) entry).longValue();
            case 13: return ((SpotMessage) entry).createdMillis;
            default: return ((SpotMessage) entry).expiresMillis;
        }
    }
}

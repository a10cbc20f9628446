/*
 * Maps an element to an int sort key, and kind picks which field to read. Most kinds return a
 * stored count, order, width, rank or retry value. Kinds 3 and 4 return how far an index lies from
 * 1500. Kind 6 asks Decoder for the priority of the task's stage.
 */
package unnamed;

import app.belleto.app.Decoder;

import java.util.function.ToIntFunction;

public final class ValueExtractor2 implements ToIntFunction {
    public final int kind;

    public ValueExtractor2(final int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(final Object o) {
        switch (this.kind) {
            // Any kind above 8 or below 0 reads the activity reference's order.
            default: {
                return ((QsoActivityReference)o).order;
            }
            case 0: {
                // Kind 0 uses the activation's entry count, so activations with more entries give
                // larger keys.
                return ((ActivationRecord)o).entries().size();
            }
            case 1: {
                return ((ActivationReference)o).order;
            }
            case 2: {
                return ((CandidateGroup)o).width;
            }
            case 3: {
                // For example, indexes 1450 and 1550 both give 50, and 1600 gives 100.
                return Math.abs(((CandidateGroup)o).representative.index - 1500);
            }
            case 4: {
                return Math.abs(((SignalReading)o).index - 1500);
            }
            case 5: {
                return ((SignalReading)o).index;
            }
            case 6: {
                // Kind 6 ranks by the stage of the wrapped task, as Decoder reports it, and
                // ignores the task's other fields.
                return Decoder.priorityOf(((PrioritizedTask)o).task.stage);
            }
            case 7: {
                return ((Candidate)o).retries;
            }
            case 8: {
                return ((CandidateRecord)o).rank;
            }
        }
    }
}

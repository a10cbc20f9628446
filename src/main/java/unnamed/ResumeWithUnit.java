/*
 * Resumes its CompletionSource with Kotlin's Unit each time it is executed, ignoring the argument,
 * and returns that same Unit.
 */
package unnamed;

import kotlin.Unit;

public final class ResumeWithUnit implements Executable {
    public final CompletionSource source;

    public ResumeWithUnit(CompletionSource completionSource) {
        this.source = completionSource;
    }

    @Override
    public final Object execute(Object obj) {
        CompletionSource completionSource = this.source;
        Unit unit = Unit.INSTANCE;
        completionSource.resume(unit);
        return unit;
    }
}

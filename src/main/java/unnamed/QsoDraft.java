package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * A QSO kept while it is in progress or suspended: its state, mode, start and frequency, the
 * exchange so far, and the activity it runs under.
 */
public final class QsoDraft {
    public final QsoState state;
    public final FtMode mode;
    public final long startedAt;
    public final long frequency;
    public final QsoAssembler details;
    public final ActivityKind activity;
    public final ActivationProgram program;
    public final String programName;
    public final List references;
    public final String referenceList;
    public final boolean flag;

    public QsoDraft(QsoState state, FtMode mode, long startedAt, long frequency,
            QsoAssembler details, ActivityKind activity, ActivationProgram program,
            String programName, List references, String referenceList, boolean flag) {
        this.state = state;
        this.mode = mode;
        this.startedAt = startedAt;
        this.frequency = frequency;
        this.details = details;
        this.activity = activity;
        this.program = program;
        this.programName = programName == null ? "" : programName;
        this.references = references == null ? Collections.emptyList() : references;
        this.referenceList = referenceList == null ? "" : referenceList;
        this.flag = flag;
    }

    /** The same QSO in another state, e.g. SUSPENDED when the operator moves on. */
    public QsoDraft withState(QsoState next) {
        return new QsoDraft(next, mode, startedAt, frequency, details, activity, program,
                programName, references, referenceList, flag);
    }
}

package unnamed;

import java.io.File;

/**
 * A log export that is still being written: its output (an ExportOutput) and the file it writes.
 * The export calls markComplete() after its last line; finish() then only lets go of the output.
 * An export finished before that (the operating screen was left) removes the partial file, so no
 * cut-off log is left behind to be shared later.
 */
public final class LogExport {
    public final File file;
    public Object output;
    private boolean complete;
    private boolean finished;

    public LogExport(File file, ExportOutput output) {
        this.file = file;
        this.output = output;
    }

    public synchronized void markComplete() {
        complete = true;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized void finish() {
        if (finished) {
            return;
        }
        finished = true;
        output = null;
        if (!complete && file != null && file.exists()) {
            file.delete();
        }
    }
}

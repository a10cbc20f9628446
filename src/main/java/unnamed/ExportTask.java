package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A step of the operator database export, run on the screen's scoped tasks (ActionConsumer kind
 * 17 submits it). Kind 6 copies the exported database file into the document the operator
 * picked, then reports on the main thread: the export-complete notice (TaskRunnable5 kind 13), or
 * the export failure (DatabaseErrorNotifier).
 */
public final class ExportTask implements Runnable {
    public final DatabaseTransfer exporter;
    public final File file;
    public final Uri uri;
    public final int kind;

    public ExportTask(DatabaseTransfer exporter, File file, Uri uri, int kind) {
        this.exporter = exporter;
        this.file = file;
        this.uri = uri;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6:
                copyToDocument();
                return;
            default:
                throw new IllegalStateException("ExportTask kind " + kind + " is not an export step");
        }
    }

    private void copyToDocument() {
        try (InputStream input = new FileInputStream(file);
             OutputStream output = exporter.activity.getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) {
                throw new IOException("The chosen document cannot be written.");
            }
            byte[] buffer = new byte[8_192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (IOException | RuntimeException | LinkageError error) {
            exporter.activity.runOnUiThread(new DatabaseErrorNotifier(exporter, error, 1));
            return;
        }
        exporter.activity.runOnUiThread(new TaskRunnable5(13, exporter));
    }
}

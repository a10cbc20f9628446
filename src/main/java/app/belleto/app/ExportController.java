/*
 * Runs export jobs through the host's `startBackground` and then offers the resulting files to
 * other apps through the Android chooser. File paths become `FileProvider` content URIs before
 * sharing. The flow is: `run` or `runMany` calls the operation inside the task given to the host;
 * on success it moves to `share` or `shareMany`, which post their work with `runOnUiThread`. Any
 * exception from the operation, or a runtime error while building the share intent, is logged
 * through `host.diagnostic` and shown in an alert dialog.
 */
package app.belleto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class ExportController {
    /**
     * Supplies the threading and the logging. The controller itself never creates threads and only
     * posts UI work through `runOnUiThread`.
     */
    interface Host {
        void startBackground(String label, Runnable task);
        void runOnUiThread(Runnable task);
        void diagnostic(String message);
    }

    interface FileOperation {
        File run() throws Exception;
    }

    interface FilesOperation {
        ArrayList<File> run() throws Exception;
    }

    private final Activity activity;
    private final Host host;

    ExportController(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * The operation and the success log both run inside the task handed to `startBackground`. An
     * exception there, including one from a null file, goes to `fail` instead of the share step.
     */
    void run(String label, String chooserTitle, String mimeType, FileOperation operation) {
        host.startBackground(label, () -> {
            try {
                final File file = operation.run();
                host.diagnostic(label + " ready: " + file.getAbsolutePath());
                share(file, mimeType, chooserTitle);
            } catch (Exception e) {
                fail(label, chooserTitle, e);
            }
        });
    }

    void runMany(String label, String chooserTitle, String mimeType, FilesOperation operation) {
        host.startBackground(label, () -> {
            try {
                final ArrayList<File> files = operation.run();
                // A null or empty result counts as a failure, so the user gets the failure dialog
                // rather than an empty share sheet.
                if (files == null || files.isEmpty()) {
                    throw new IOException("No export files were created.");
                }
                host.diagnostic(label + " ready: " + files.size() + " file(s)");
                shareMany(files, mimeType, chooserTitle);
            } catch (Exception e) {
                fail(label, chooserTitle, e);
            }
        });
    }

    private void share(File file, String mimeType, String chooserTitle) {
        host.runOnUiThread(() -> {
            try {
                final Uri uri = uri(file);
                // The read grant flag lets the chosen app open the content URI without needing
                // storage access of its own.
                final Intent share = new Intent(Intent.ACTION_SEND)
                        .setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_SUBJECT, file.getName())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The same URI is also put into the clip data, alongside `EXTRA_STREAM`, because
                // the platform applies URI grant flags to an intent's clip data.
                share.setClipData(ClipData.newRawUri(file.getName(), uri));
                activity.startActivity(Intent.createChooser(share, chooserTitle));
            } catch (RuntimeException e) {
                host.diagnostic("Could not open export share sheet: " + e.getMessage());
                showFailure(chooserTitle, e);
            }
        });
    }

    private void shareMany(ArrayList<File> files, String mimeType, String chooserTitle) {
        // A single file goes through the `ACTION_SEND` path, so it keeps its own file name as the
        // subject.
        if (files.size() == 1) {
            share(files.get(0), mimeType, chooserTitle);
            return;
        }
        host.runOnUiThread(() -> {
            try {
                final ArrayList<Uri> uris = new ArrayList<>();
                ClipData clip = null;
                for (File file : files) {
                    final Uri uri = uri(file);
                    uris.add(uri);
                    // The first file creates the clip, and each later file is added to it, so
                    // every shared URI receives the read grant.
                    if (clip == null) clip = ClipData.newRawUri(file.getName(), uri);
                    else clip.addItem(new ClipData.Item(uri));
                }
                final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE)
                        .setType(mimeType).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        .putExtra(Intent.EXTRA_SUBJECT, "BelleTo ADIF logs")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setClipData(clip);
                activity.startActivity(Intent.createChooser(share, chooserTitle));
            } catch (RuntimeException e) {
                host.diagnostic("Could not open multi-file export share sheet: " + e.getMessage());
                showFailure(chooserTitle, e);
            }
        });
    }

    private Uri uri(File file) {
        // `getUriForFile` throws an `IllegalArgumentException` for files outside the provider's
        // configured paths. The share methods catch this as a `RuntimeException`.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    /**
     * Can be called from the background task, so the dialog itself is posted to the UI thread
     * inside `showFailure`.
     */
    private void fail(String label, String chooserTitle, Exception e) {
        host.diagnostic(label + " failed: " + e.getMessage());
        showFailure(chooserTitle, e);
    }

    private void showFailure(String chooserTitle, Exception e) {
        // When the exception has no message, the dialog shows the exception's class name instead.
        // A null chooser title falls back to "Export".
        host.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Export failed")
                .setMessage((chooserTitle == null ? "Export" : chooserTitle) + " could not be opened.\n\n"
                        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()))
                .setPositiveButton("OK", null).show());
    }
}

package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.belleto.app.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Provides owned dialogs for explicit database restore progress and results. */
public final class DatabaseTransfer implements AutoCloseable {
    /**
     * The constructor used sets mode, and each field's real type follows from it. Methods cast
     * these fields to the types taken by the constructor they expect.
     */
    public final AutoCloseable resource;
    public final int mode;
    public final Activity activity;
    public final Object dependencies;
    public final Object transferDeps;
    public final Object backupDeps;
    public Object dialogHolder;
    /** The export choice dialog while it is open, so a second one is not stacked on it. */
    public AlertDialog activeDialog;

    /**
     * Task mode. This instance owns a new DialogHolder as its resource, and showRestoreFailure and
     * the default close branch rely on that. The export and restore run on the operating
     * persistence (dependencies) and report through the binding (transferDeps).
     */
    public DatabaseTransfer(
            @NonNull Activity activity,
            @NonNull final RadioOperatingController dependencies,
            @NonNull final ActivityBinding transferDeps,
            @NonNull final PickerLauncher backupDeps,
            @NonNull final PickerLauncher dialogHolder) {
        this.mode = MODE_TASK;
        // throw null raises a NullPointerException after the error is logged.
        if (dependencies == null) {
            Log2.error("Database transfer dependencies are required.");
            throw null;
        }
        this.activity = activity;
        resource = new DialogHolder(activity);
        this.dependencies = dependencies;
        this.transferDeps = transferDeps;
        this.backupDeps = backupDeps;
        this.dialogHolder = dialogHolder;
    }

    /**
     * Dialog mode. The diagnostic log is the resource and dialogHolder starts null. The diagnostics
     * bundle is written through dependencies (FileOpener).
     * exportDiagnostics casts transferDeps and backupDeps to the types taken here.
     */
    public DatabaseTransfer(
            @NonNull Activity activity,
            @NonNull final DiagnosticLog diagnosticLog,
            @NonNull final RadioOperatingController dependencies,
            @NonNull final QsoLogStore transferDeps,
            @NonNull final MainActivityTask2 backupDeps) {
        this.mode = MODE_DIALOG;
        this.activity = activity;
        this.resource = diagnosticLog;
        this.dependencies = dependencies;
        this.transferDeps = transferDeps;
        this.backupDeps = backupDeps;
    }

    private static final int MODE_TASK = 1;
    private static final int MODE_DIALOG = 0;

    /**
     * Copies a backup into cache while enforcing a size limit.
     *
     * @param input source backup stream
     * @param output destination cache stream
     * @param limit largest number of bytes that may be copied
     */
    public static void copyWithLimit(
            @NonNull final InputStream input,
            @NonNull final FileOutputStream output,
            final long limit) throws IOException {
        // The running total is checked before each write, so output never holds more than limit
        // bytes. With limit 10,000 and two 8,192-byte reads, only the first chunk is written. On
        // overrun it logs and throws an IOException, and neither stream is closed here.
        final byte[] buffer = new byte[8_192];
        int read;
        long copied = 0L;
        while ((read = input.read(buffer)) != -1) {
            copied += read;
            if (copied > limit) {
                Log3.error("Backup exceeds the 512 MB restore limit.");
                throw new IOException("Backup exceeds the restore limit.");
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Returns a user-facing error message.
     *
     * @param error exception
     * @return non-empty message
     */
    @NonNull
    public static String messageOrName(@NonNull final Throwable error) {
        final String message = error.getMessage();
        // An empty or whitespace-only message falls back to the simple class name, so new
        // IOException(" ") gives "IOException".
        if (message == null || message.codePoints().allMatch(Character::isWhitespace)) {
            return error.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Hashes a backup stream using SHA-256.
     *
     * @param input backup stream
     * @return digest bytes, or {@code null} when the platform lacks SHA-256
     */
    @Nullable
    public static byte[] sha256(@NonNull final InputStream input) throws IOException {
        // try-with-resources closes input on every exit, including when SHA-256 is missing. The
        // stream is read to its end.
        try (input) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[8_192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (final NoSuchAlgorithmException error) {
            Log3.error("SHA-256 is unavailable.", error);
            return null;
        }
    }

    @Override
    public final void close() {
        switch (mode) {
            case MODE_DIALOG:
                // Clearing the field makes a second close a no-op for the dialog.
                final AlertDialog dialog = (AlertDialog) dialogHolder;
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialogHolder = null;
                break;

            default:
                ((DialogHolder) resource).close();
        }
    }

    /**
     * Shows a restore failure, then routes recovery to the owning task.
     *
     * @param message progress message to replace
     */
    public void showRestoreFailure(@Nullable final String message) {
        final DialogHolder holder = (DialogHolder) resource;
        final Activity hostActivity = holder.activity;
        // A dialog is shown only while the holder is open and the activity is alive. The report
        // below runs either way.
        if (!holder.closed && !hostActivity.isFinishing() && !hostActivity.isDestroyed()) {
            final Dialog previous = holder.dialog;
            // The holder's reference is cleared before the old dialog is dismissed, so the holder
            // never points at a dismissed dialog.
            holder.dialog = null;
            if (previous != null) {
                previous.dismiss();
            }
            final AlertDialog dialog = new AlertDialog.Builder(hostActivity)
                    .setTitle(R.string.operator_database_restore_failed_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.action_ok, null)
                    .create();
            holder.dialog = dialog;
            dialog.setOnDismissListener(
                    new DismissListener3(15, holder, dialog));
            dialog.show();
        }
        ((ActivityBinding) transferDeps).report(message);
    }

    /** Saves or shares diagnostics on a background worker. */
    public void exportDiagnostics(@Nullable final String message, @NonNull final DiagnosticsSupplier summarySource, @NonNull final DiagnosticsSupplier databaseSource, final boolean operatorRequest) {
        // A non-operator request saves through the main activity's dispatcher. The toast appears
        // only when submission is refused and the activity is still alive.
        if (!operatorRequest) {
            final MainActivityTask2 task = (MainActivityTask2) backupDeps;
            final FileOpener opener = new FileOpener(this, summarySource, databaseSource, message);
            final ActivityBinding binding = (ActivityBinding) task.activity.controllers.mainBinding;
            final TaskRunner2 runner = new TaskRunner2(22, opener);
            if (!task.activity.dispatcher.post(new DispatchRunnable5(binding, runner, "save-diagnostics", 1), "save-diagnostics")) {
                final Activity activity = this.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, R.string.diagnostics_task_unavailable, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        final QsoLogStore store = (QsoLogStore) transferDeps;
        final FileOpener opener = new FileOpener(this, message, summarySource, databaseSource);
        final MainActivityBridge holder = (MainActivityBridge) store.op;
        final DispatchTask task = new DispatchTask(28, store, opener);
        // When the export worker refuses the task, the failure is logged through the store rather
        // than thrown.
        if (holder.activity.dispatcher.post(task, "export-diagnostics")) {
            return;
        }
        store.logFailure("export-diagnostics", "Share BelleTo diagnostics", new IllegalStateException("Background export worker is unavailable."));
    }
}

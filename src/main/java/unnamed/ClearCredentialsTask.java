/*
 * Clears stored QRZ credentials in two steps, each posted as its own task. Kind 0 clears them
 * through the owner's repository and logs the result. It then posts either a kind 1 task or, on
 * failure, an OperatorTaskRunnable carrying the error to the main thread. Any other kind resets
 * two text fields and refreshes the credential status.
 */
package unnamed;

import android.widget.EditText;

public final class ClearCredentialsTask implements Runnable {
    public final LogbookView owner;
    public final Object payload;
    public final int kind;

    public ClearCredentialsTask(LogbookView owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                RuntimeServiceHub serviceHub = ((DensityHolder) owner.helper).serviceHub;
                try {
                    ((LogbookRepository) owner.owner).clearCredentials();
                    serviceHub.logMessage("QRZ|event=CREDENTIALS_CLEARED");
                    serviceHub.postToMainThread(new ClearCredentialsTask(owner, payload, 1));
                } catch (Exception | LinkageError failure) {
                    // Only the exception's simple class name goes into the log line.
                    serviceHub.logMessage("QRZ|event=CREDENTIAL_REMOVAL_FAILED|error=" + failure.getClass().getSimpleName());
                    serviceHub.postToMainThread(new OperatorTaskRunnable(owner, payload, failure, 12));
                }
                break;
            default:
                // The reset runs only if the view still holds the same non-null payload the task
                // was built with, so a late post after the view has changed does nothing.
                if (owner.summary == payload && payload != null) {
                    ((EditText) owner.buttonPool).setText("");
                    ((EditText) owner.buttons).setText("");
                    owner.refreshCredentialStatus();
                }
        }
    }
}

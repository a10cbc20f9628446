/*
 * Applies the result of a LoTW report-login removal to the dialog controller reached through
 * owner, once the request it belongs to has finished.
 */
package unnamed;

import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

public final class LoTwLoginRemovalTask implements Runnable {
  public final OperatorPanel owner;
  public final long requestId;
  public final boolean removed;

  public LoTwLoginRemovalTask(OperatorPanel owner, long requestId, boolean removed) {
    this.owner = owner;
    this.requestId = requestId;
    this.removed = removed;
  }

  @Override
  public final void run() {
    final long requestId = this.requestId;
    // Ignore results from a request that is no longer the latest one.
    if (requestId != ((AtomicLong) owner.statusText).get()) {
      return;
    }
    final LotwBackupDialogController controller = (LotwBackupDialogController) this.owner.gpsState;
    // A successful removal clears the name input, when one exists, before showing the result. A
    // failed one only shows the message and leaves the input as it was.
    if (removed) {
      final TextView nameInput = controller.nameInput;
      if (nameInput != null) {
        nameInput.setText("");
      }
      controller.setResultText(
              "LoTW report login removed. Signed uploads remain enabled."
      );
    } else {
      controller.setResultText(
              "LoTW report login could not be removed safely."
      );
    }
  }
}

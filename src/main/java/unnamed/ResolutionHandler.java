/*
 * Receives the result of resolving a pending QSO log entry for a QsoCompletionController. Both
 * modes clear the owner's active flag and, unless the result code is 5, try to remove the entry
 * from the log store. Only a successful removal cleans up the pending entry, releases its callsign
 * and logs an outcome chosen by the code. Mode 0 words its messages as a pending QSO; any other
 * mode words them as a deferred retry and also logs code 5 failures with their reason. The
 * operating view is refreshed at the end in every case.
 */
package unnamed;

import java.util.function.Consumer;

public final class ResolutionHandler implements Consumer {
  public final Descriptor pending;
  public final QsoCompletionController owner;
  public final int mode;

  public ResolutionHandler(QsoCompletionController owner, Descriptor pending, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.pending = pending;
  }

  @Override
  public void accept(Object result1) {
    switch (mode) {
      // This branch is written first but still runs only for modes other than 0.
      default -> {
        QsoRecord2 record = pending.record;
        TaggedMessage result = (TaggedMessage) result1;
        MainActivityBridge activity = owner.callback;
        owner.active = false;
        // removeEntry is called only when the code is not 5; a false return skips the cleanup and
        // the message.
        if (result.code != 5 && ((DecodeQueue) owner.logStore).removeEntry(pending)) {
          ((RadioOperatingController) owner.handler).cleanupPending(pending, new UiTaskConsumer(2));
          String call = record.callsign;
          owner.releaseCallIfIdle(call);
          // Code 3 is reported as an activation duplicate, code 4 as a recent automatic repeat,
          // and anything else as recovered.
          activity.logMessage(result.code == 3
              ? "Deferred QSO resolved as an activation duplicate; no log entry added: " + call
              : result.code == 4
                  ? "Deferred QSO resolved as a recent automatic repeat: " + call
                  : "Deferred QSO log recovered automatically: " + call);
          activity.logByKind("QSO deferred log retry resolved automatically: call=" + call + " result=" + EnumCodes.commitStatusName(result.code));
        } else if (result.code == 5) {
          // The reason is flattened to one line, replaced by a fixed text when only whitespace
          // remains, and cut to 240 characters; "\n  " becomes "durable write not confirmed".
          String reason = result.message.replace('\n', ' ').replace('\r', ' ');
          int begin = 0;
          while (begin < reason.length()) {
            int cp = reason.codePointAt(begin);
            if (!Character.isWhitespace(cp)) break;
            begin += Character.charCount(cp);
          }
          if (begin >= reason.length()) reason = "durable write not confirmed";
          if (reason.length() > 240) reason = reason.substring(0, 240);
          // Any failure while logging is discarded, so the view refresh below still runs.
          try {
            activity.logByKind("QSO deferred log retry failed: call=" + record.callsign
                + " recordId=" + record.recordId + " reason=" + reason);
          } catch (RuntimeException | LinkageError ignored) {}
        }
        activity.refreshOperatingView();
      }
      case 0 -> {
        QsoRecord2 record = pending.record;
        TaggedMessage result = (TaggedMessage) result1;
        MainActivityBridge activity = owner.callback;
        owner.active = false;
        if (result.code == 5 || !((DecodeQueue) owner.logStore).removeEntry(pending)) {
          activity.refreshOperatingView();
          // break leaves the switch right after this refresh, so the view is refreshed only once.
          break;
        }
        ((RadioOperatingController) owner.handler).cleanupPending(pending, new UiTaskConsumer(2));
        owner.releaseCallIfIdle(record.callsign);
        activity.logMessage(result.code == 3
            ? "Pending QSO resolved as an activation duplicate; no log entry added: "
                + record.callsign
            : "Pending QSO confirmed and logged: " + record.callsign);
        activity.refreshOperatingView();
      }
    }
  }
}

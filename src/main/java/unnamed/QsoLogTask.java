/*
 * Runnable posted through QsoCompletionController. Kind 0 only logs that the entry's QSO log is
 * pending; any other kind may end the current sequence for the entry, then posts a kind-0 task and
 * a RunnableAdapter in that order.
 */
package unnamed;

/** Deferred log-write completion work for a QSO entry. */
public final class QsoLogTask implements Runnable {
   public final int kind;
   public final QsoCompletionController session;
   public final QsoEntry entry;

   public QsoLogTask(QsoCompletionController session, QsoEntry entry, int kind) {
      super();
      this.kind = kind;
      this.session = session;
      this.entry = entry;
   }

   @Override
   public void run() {
      int kind = this.kind;
      QsoEntry entry = this.entry;
      QsoCompletionController session = this.session;
      switch(kind) {
      case 0:
         {
         MainActivityBridge context = session.callback;
            context.logMessage("QSO log pending: " + entry.call);
            break;
         }
      default:
         {
         MainActivityBridge context = session.callback;
            QsoSession qsoSession = session.qso;
         LogEntryOptions options = entry.options;
         String call = entry.call;
            // Only a non-persistent entry whose sequence is the session's current one resets the
            // session, reactivates its target and clears the last call; any other entry skips
            // those steps, but the follow-up posts below still happen.
            if(!options.persistent && qsoSession.isSequence(options.sequence)) {
               qsoSession.resetSession();
               session.handleActivation(entry.target, call, "log write queued");
               context.clearLastCall(call);
            }

            QsoCompletionController.post(new QsoLogTask(session, entry, 0));
            QsoCompletionController.post(new RunnableAdapter(context, 0));
         }
      }
   }
}

/*
 * Runs the background side of two LoTW account actions and passes the result to the UI through the
 * repository's handler. Mode 0 builds a review snapshot: a whitespace-only login gives an absent
 * account. Otherwise, the strings returned by checkWebReportAccess are used to read a pending
 * count and a review list from the database, and any failure gives an unavailable snapshot whose
 * error name is also published. Any other mode clears the stored login credentials, schedules
 * report verification and posts whether the clear succeeded.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

public final class ReviewSnapshotTask implements Runnable {
    public final int mode;
    public final OperatorPanel source;
    public final long timestamp;


    public ReviewSnapshotTask(OperatorPanel context, long timestamp, int mode) {
        this.mode = mode;
        this.source = context;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        // Set only by the non-zero mode, and only when clearing the credentials does not throw.
        boolean loTwLoginCleared = false;
        switch (mode) {
            case 0:
                OperatorPanel actionContext = this.source;
                long timestamp = this.timestamp;

                LogbookRepository repository = (LogbookRepository) actionContext.txSession;
                LotwUploadManager syncController = (LotwUploadManager) actionContext.controller;

                TripletKey tripletKey;
                // Also acts as the failure marker: a snapshot whose first value is UNAVAILABLE
                // triggers a REVIEWS_UNAVAILABLE event.
                AccountState accountState = AccountState.UNAVAILABLE;

                try {
                    ReceiveWindowHistory activity = (ReceiveWindowHistory) actionContext.dimens;
                    String note = activity.readLotwLogin();
                    boolean blank = true;
                    // Steps by whole code points and stops at the first one that is not
                    // whitespace. For example, a login of two spaces stays blank, while any letter
                    // sets blank to false.
                    for (int i = 0; i < note.length(); ) {
                        int codePoint = note.codePointAt(i);
                        if (Character.isWhitespace(codePoint)) {
                            i += Character.charCount(codePoint);
                            continue;
                        }
                        else {
                            blank = false;
                            break;
                        }
                    }
                    final boolean finalBlank = blank;

                    if (finalBlank) {
                        tripletKey = new TripletKey(AccountState.ABSENT_ACCOUNT, new IndexedEntries(0, Collections.EMPTY_LIST), "");
                    } else {
                        SessionEntry entry = syncController.checkWebReportAccess();
                        String callsign = (String) entry.client;
                        String dxcc = (String) entry.key;

                        OperatorDao qsoDao = syncController.qsoDao;

                        String pendingKey = LotwHistoryProgress.keyFor(callsign, dxcc);
                        // The pending count and the review list come from two blocking reads keyed
                        // by the same keyFor result.
                        int pending = (Integer) DatabaseExecutor.performBlocking(qsoDao.database, true, false, new SyncStatementTask(10, dxcc, pendingKey));
                        String reviewsKey = LotwHistoryProgress.keyFor(callsign, dxcc);
                        List reviews = (List) DatabaseExecutor.performBlocking(qsoDao.database, true, false, new SyncStatementTask(2, dxcc, reviewsKey));
                        // A negative count or a null list is treated as invalid, not as an empty
                        // snapshot.
                        if (pending < 0 || reviews == null) {
                            tripletKey = new TripletKey(accountState, null, "InvalidReviewSnapshot");
                        } else {
                            tripletKey = new TripletKey(AccountState.READY, new IndexedEntries(pending, CodeUtils.copyNonNull(reviews)), "");
                        }
                    }
                } catch (Exception | LinkageError e) {
                    // Any Exception or LinkageError becomes an unavailable snapshot named by the
                    // error's simple class name; this includes a NullPointerException if
                    // readLotwLogin returns null.
                    tripletKey = new TripletKey(accountState, null, e.getClass().getSimpleName());
                }
                TripletKey finalTripletKey = tripletKey;
                if (tripletKey.first == accountState) {
                    repository.publish("LOTW_HISTORY|event=REVIEWS_UNAVAILABLE|error=" + finalTripletKey.third);
                }
                // The UiUpdate is posted on every path, success or failure, with the original
                // timestamp.
                repository.postOnHandler(new UiUpdate(actionContext, timestamp, tripletKey, 8));
                break;
            default:
                actionContext = this.source;
                timestamp = this.timestamp;
                // Verification is scheduled and the removal result posted whether or not the clear
                // succeeded.
                ReceiveWindowHistory activityLog = (ReceiveWindowHistory) actionContext.dimens;
                synchronized (activityLog) {
                    // Incremented under the log's lock before the clear is tried, so it changes
                    // even when the clear fails.
                    activityLog.version++;
                    try {
                        ((SettingsStore) activityLog.store).clearLotwReportCredentials();
                        loTwLoginCleared = true;
                    } catch (Exception | LinkageError ignored) {
                    }
                }
                ((LotwUploadManager) actionContext.controller).scheduleReportVerification();
                ((LogbookRepository) actionContext.txSession).postOnHandler(new LoTwLoginRemovalTask(actionContext, timestamp, loTwLoginCleared));
                break;
        }
    }
}

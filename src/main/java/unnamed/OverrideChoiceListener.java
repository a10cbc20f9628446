/*
 * Applies the operator's choice from a CQ candidate dialog to the override settings for one call
 * sign. Choice 0 adds the call to the hidden set and clears any snooze. Choices 1 and 2 snooze it
 * for 5 or 15 minutes. Choice 3 suppresses its activity until the next UTC midnight. Any other
 * choice moves the last snoozed call back into the hidden set. Afterwards the settings are queued
 * for background storage, the event is recorded, the candidate list and summary are refreshed, and
 * the dialog is dismissed.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import app.belleto.app.R;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;

public final class OverrideChoiceListener implements View.OnClickListener {
    public final QsoLogStore host;
    public final String callSign;
    public final int choice;
    public final AlertDialog dialog;

    public OverrideChoiceListener(QsoLogStore store, String call,
                                  int choice, AlertDialog dialog) {
        this.host = store;
        this.callSign = call;
        this.choice = choice;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        QsoLogStore store = host;
        String call = callSign;
        int choice = OverrideChoiceListener.this.choice;
        Dialog dialog = OverrideChoiceListener.this.dialog;
        QsoQueueManager session = ((QsoQueueManager) host.settings);
        // The local host shadows the host field and refers to the activity bridge, not the store.
        MainActivityBridge host = ((MainActivityBridge) store.cache);
        long now = Clock.SYSTEM.getAsLong();
        CqOverrides settings;
        // The settings object is fetched under the session lock, but the hidden and snooze
        // collections are changed under the settings lock, so other code changing them must hold
        // that same lock.
        synchronized (session) {
            settings = session.settings;
        }
        String action;
        if (choice == 0) {
            synchronized (settings) {
                String key = CqOverrides.normalizeKey(call);
                // An empty normalized key leaves the settings untouched, but the action is still
                // logged as force.
                if (!key.isEmpty()) {
                    ((HashSet) settings.hiddenCalls).add(key);
                    ((HashMap) settings.snoozeUntil).remove(key);
                }
            }
            action = "force";
        } else if (choice == 1 || choice == 2) {
            int minutes = choice == 1 ? 5 : 15;
            // Example: choice 1 gives now + 300000 ms and choice 2 gives now + 900000 ms.
            final long until = now + (minutes * 60000L);
            synchronized (settings) {
                String key = CqOverrides.normalizeKey(call);
                if (!key.isEmpty()) {
                    ((HashMap) settings.snoozeUntil).put(key, Math.max(0L, until));
                    // Remembering the call here lets the last branch act on it later.
                    settings.lastCall = key;
                    ((HashSet) settings.hiddenCalls).remove(key);
                }
            }
            action = RadioUtil.concatWithInt(minutes, "snooze-");
        } else if (choice == 3) {
            // The day is taken in UTC, so a click at 18:30 UTC hides the call until 00:00 UTC of
            // the following day, whatever the device time zone.
            LocalDate day = Instant.ofEpochMilli(now)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate();
            final long hideUntil = day.plusDays(1)
                    .atStartOfDay(ZoneOffset.UTC)
                    .toInstant()
                    .toEpochMilli();
            boolean hidden;
            synchronized (session) {
                RadioQso prep = session.findEntryByCall(call);
                hidden = session.settings.suppressForDay(prep, hideUntil);
                // The revision moves only when suppression took effect, and it is changed under
                // the same session lock.
                if (hidden) session.revision++;
            }
            if (!hidden) {
                Toast.makeText((Activity) store.host,
                        R.string.cq_hide_activity_unavailable, Toast.LENGTH_LONG)
                        .show();
                // When suppression fails, a toast is shown and the method returns early, so
                // nothing is queued or logged and the dialog stays open.
                return;
            }
            action = "hide-activity-today";
        } else {
            final String lastCall;
            synchronized (settings) {
                lastCall = (String) settings.lastCall;
                if (!lastCall.isEmpty()) {
                    ((HashMap) settings.snoozeUntil).remove(lastCall);
                    ((HashSet) settings.hiddenCalls).add(lastCall);
                }
            }
            action = "restore-last:" + lastCall;
        }

        RadioOperatingController manager = host.activity.operatingController;
        MainActivityBridge ctx = ((ActivityBinding) host.activity.controllers.ui).bridge;
        try {
            // A queueing failure is logged and the operator is warned, but it is not rethrown, so
            // recording, refresh and dismissal still happen.
            host.activity.logbookManager.runInBackground(
                new UiUpdate(
                    manager, settings, now, 13));
        } catch (RuntimeException e) {
            ctx.logByKind("CQ candidate override queue failed: " + e.getMessage());
            ctx.logWarning(
                "CQ candidate preference could not be queued for storage.");
        }
        // Example entry: UI|event=CQ_CANDIDATE_OVERRIDES|call=<call>|action=force.
        String logEntry = String.valueOf(new StringBuilder(
                "UI|event=CQ_CANDIDATE_OVERRIDES").append("|call=").append(call).append("|action=").append(action));
        ((ActivityBinding) host.activity.services.host).record(logEntry);
        ((RuntimeServiceHub) host.activity.services.hub).refreshCandidateList();
        ((RuntimeServiceHub) host.activity.services.hub).refreshCandidateSummary();
        dialog.dismiss();
    }
}

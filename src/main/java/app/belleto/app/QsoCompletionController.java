/*
 * Decides whether a finished QSO can be claimed and how it ends. It also commits log entries to
 * the canonical QsoLogController through a writer the caller supplies, and keeps a queue of
 * entries still waiting to be logged. claim returns a CompletionPlan. commit runs the duplicate
 * and identity checks before calling the writer, then adds the entry to the canonical log. Pending
 * items are kept unique by identity key and can be saved with pendingJson and reloaded with
 * restorePending. The pending list and commit share this object's monitor, so commits and queue
 * changes do not interleave.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Synchronous decisions and ownership for QSO completion. */
final class QsoCompletionController {
    /**
     * This reason text is also the marker that firstWriteFailure looks for, and restored items
     * that have no reason default to it.
     */
    private static final String WRITE_FAILED_REASON = "persistent log write failed";

    private final QsoLogController logs;
    /**
     * Holds at most one item per identity key, because enqueue refuses repeats.
     */
    private final ArrayList<PendingQsoLog> pending = new ArrayList<>();

    QsoCompletionController(QsoLogController logs) {
        this.logs = logs;
    }

    CompletionPlan claim(QsoWorkflowCoordinator workflow, ActivitySession selectedActivity,
                         OperatingMode fallbackMode, boolean confirmationReceived) {
        String callsign = workflow == null ? "" : workflow.targetCallsign();
        OperatingMode source = fallbackMode == null ? OperatingMode.HUNTER : fallbackMode;
        // An empty callsign or a refused claim gives an unclaimed plan. claimCompletion is only
        // called when a callsign exists, so whether a repeat claim succeeds is left to the
        // workflow.
        if (callsign == null || callsign.isEmpty()
                || !workflow.claimCompletion(callsign)) {
            return new CompletionPlan(callsign, source, false, false, false);
        }
        // An activator completion also marks the reply finished in the workflow before the plan is
        // built.
        if (source == OperatingMode.ACTIVATOR) workflow.completeReply(callsign);
        ActivityKind activity = selectedActivity == null
                ? ActivityKind.NORMAL : selectedActivity.kind;
        // Duplicate suppression applies only to activator POTA QSOs that the workflow reports as
        // already worked.
        boolean suppressDuplicate = source == OperatingMode.ACTIVATOR
                && workflow.activeAlreadyWorked()
                && activity == ActivityKind.POTA;
        // A courtesy 73 needs both a received confirmation and an activity for which
        // Rr73CompletionPolicy allows it.
        boolean sendCourtesy73 = confirmationReceived && Rr73CompletionPolicy
                .shouldSendCourtesy73(activity);
        return new CompletionPlan(callsign, source, true, suppressDuplicate,
                sendCourtesy73);
    }

    synchronized List<PendingQsoLog> pendingSnapshot() {
        // A copy is returned so callers can iterate it without holding this lock.
        return Collections.unmodifiableList(new ArrayList<>(pending));
    }

    synchronized int pendingCount() {
        return pending.size();
    }

    synchronized boolean contains(PendingQsoLog item) {
        return item != null && pending.contains(item);
    }

    synchronized PendingQsoLog enqueue(QsoLogEntry entry, String reason, OperatingMode source) {
        if (entry == null) return null;
        for (PendingQsoLog candidate : pending) {
            // A repeat with the same identity key returns the existing item, which keeps its
            // original reason and source mode.
            if (same(candidate.entry, entry)) return candidate;
        }
        PendingQsoLog item = new PendingQsoLog(entry, reason, source);
        pending.add(item);
        return item;
    }

    synchronized PendingQsoLog enqueueWriteFailure(QsoLogEntry entry, OperatingMode source) {
        return enqueue(entry, WRITE_FAILED_REASON, source);
    }

    synchronized boolean remove(PendingQsoLog item) {
        return item != null && pending.remove(item);
    }

    synchronized boolean hasPendingFor(String callsign) {
        if (callsign == null) return false;
        for (PendingQsoLog item : pending) {
            if (item.entry.callsign.equalsIgnoreCase(callsign)) return true;
        }
        return false;
    }

    synchronized PendingQsoLog firstWriteFailure() {
        for (PendingQsoLog item : pending) {
            // Items are appended in arrival order, so this returns the oldest write failure.
            if (WRITE_FAILED_REASON.equals(item.reason)) return item;
        }
        return null;
    }

    synchronized JSONArray pendingJson() throws Exception {
        JSONArray array = new JSONArray();
        for (PendingQsoLog pendingEntry : pending) {
            JSONObject json = new JSONObject();
            json.put("entry", pendingEntry.entry.toJson());
            json.put("reason", pendingEntry.reason);
            json.put("sourceMode", pendingEntry.sourceMode.name());
            array.put(json);
        }
        return array;
    }

    synchronized void restorePending(JSONArray array) {
        if (array == null) return;
        for (int index = 0; index < array.length(); index++) {
            JSONObject wrapper = array.optJSONObject(index);
            if (wrapper == null) continue;
            QsoLogEntry entry = QsoLogEntry.fromJson(wrapper.optJSONObject("entry"));
            if (entry != null) {
                // A missing reason defaults to the write-failed marker and a missing mode to
                // HUNTER. Entries that fail to parse are skipped, and enqueue drops any already
                // pending.
                enqueue(entry, wrapper.optString("reason", WRITE_FAILED_REASON),
                        OperatingMode.fromStored(wrapper.optString("sourceMode",
                                OperatingMode.HUNTER.name())));
            }
        }
    }

    /**
     * Applies every synchronous commit guard. The persistence callback is only
     * reached after all logical guards have accepted the QSO.
     */
    CommitResult commit(QsoLogEntry entry, QsoWorkflowCoordinator workflow,
                        PersistentWriter writer) {
        // This check runs before taking the lock. A null writer counts as a failed write, so
        // accepted() is false.
        if (entry == null || writer == null) {
            return new CommitResult(CommitState.WRITE_FAILED, false);
        }
        synchronized (this) {
            // The dupe rule runs only for POTA entries, checked against a snapshot of the
            // canonical log.
            if (entry.activityKind == ActivityKind.POTA
                    && QsoDupePolicy.isDuplicate(entry, logs.snapshot())) {
                return new CommitResult(CommitState.DUPLICATE_SUPPRESSED, false);
            }
            String identityKey = entry.identityKey();
            // An identity already in the log, or the one the workflow last logged, is reported as
            // already committed. The workflow is still marked logged, so a retry does not write
            // the entry again.
            if (logs.containsIdentity(identityKey)
                    || (workflow != null && identityKey.equals(workflow.lastLoggedIdentity()))) {
                if (workflow != null) workflow.markLogged(identityKey);
                return new CommitResult(CommitState.ALREADY_COMMITTED, false);
            }
            // The writer runs before the in-memory add, so a failed write leaves the canonical log
            // unchanged.
            if (!writer.append(entry)) {
                return new CommitResult(CommitState.WRITE_FAILED, false);
            }
            // The result is COMMITTED even if addIfAbsent finds the identity already present;
            // canonicalLogChanged records whether this call changed the log.
            boolean added = logs.addIfAbsent(entry);
            if (workflow != null) workflow.markLogged(identityKey);
            return new CommitResult(CommitState.COMMITTED, added);
        }
    }

    interface PersistentWriter {
        boolean append(QsoLogEntry entry);
    }

    enum CommitState {
        COMMITTED,
        ALREADY_COMMITTED,
        DUPLICATE_SUPPRESSED,
        WRITE_FAILED
    }

    static final class CompletionPlan {
        final String callsign;
        final OperatingMode sourceMode;
        final boolean claimed;
        final boolean suppressDuplicate;
        final boolean sendCourtesy73;

        CompletionPlan(String callsign, OperatingMode sourceMode, boolean claimed,
                       boolean suppressDuplicate, boolean sendCourtesy73) {
            this.callsign = callsign == null ? "" : callsign;
            this.sourceMode = sourceMode == null ? OperatingMode.HUNTER : sourceMode;
            this.claimed = claimed;
            this.suppressDuplicate = suppressDuplicate;
            this.sendCourtesy73 = sendCourtesy73;
        }
    }

    static final class CommitResult {
        final CommitState state;
        final boolean canonicalLogChanged;

        CommitResult(CommitState state, boolean canonicalLogChanged) {
            this.state = state;
            this.canonicalLogChanged = canonicalLogChanged;
        }

        /**
         * Every state except WRITE_FAILED counts as accepted, including suppressed duplicates and
         * entries already committed.
         */
        boolean accepted() {
            return state != CommitState.WRITE_FAILED;
        }
    }

    private static boolean same(QsoLogEntry left, QsoLogEntry right) {
        return left != null && right != null
                && left.identityKey().equals(right.identityKey());
    }
}

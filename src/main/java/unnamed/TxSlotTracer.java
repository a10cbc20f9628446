/*
 * Several roles share two untyped fields, and the constructor decides which one applies. kind 1
 * keeps an insertion-ordered map of TX lease records keyed "mode:slot:owner", with secondary
 * holding the current QsoSnapshot. observe closes that snapshot into a summary line when the slot
 * or mode changes, and the summary consumes the matching lease records. Other kinds keep two
 * AtomicLong trace counters. The remaining constructors hold an executor and a controller for
 * dispatching, or two dependency lists. A method used in the wrong role throws ClassCastException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class TxSlotTracer {
    public final Object primary;
    public Object secondary;

    public TxSlotTracer(int kind) {
        switch (kind) {
            case 1:
                primary = new LinkedHashMap<>();
                break;
            default:
                primary = new AtomicLong();
                secondary = new AtomicLong();
        }
    }

    /**
     * Checks run in a fixed priority. With a QSO active: wrong parity, then no reply, operator
     * hold, and READY only with no safety hold and a ready connection. Without one: no intent,
     * wrong parity, final CQ wait, idle worker, operator hold, then READY. Parity comes from
     * floor(time / slotMs); for example, time 45000 with slotMs 15000 gives slot 3.
     */
    public static String automationState(MachineState machine, long time) {
        FtMode mode = machine.mode;
        boolean connectionReady = machine.connectionReady;
        boolean safetyHold = machine.safetyHold;
        boolean operatorHold = machine.operatorHold;
        OperatorId parity = BelletoUtils.parityOf(Math.floorDiv(time, mode.slotMs));
        if (machine.qsoActive) {
            if (machine.qsoParity != parity) {
                return "RECEIVE_PARITY";
            }
            if (!machine.qsoReplyReceived) {
                return "WAITING_FOR_QSO_REPLY";
            }
            if (operatorHold) {
                return "OPERATOR_HOLD";
            }
            if (!safetyHold && connectionReady) {
                return "READY_QSO";
            }
            return "SAFETY_OR_CONNECTION_HOLD";
        }
        if (!machine.automationIntent) {
            return "NO_AUTOMATION_INTENT";
        }
        if (machine.cqParity != parity) {
            return "RECEIVE_PARITY";
        }
        if (machine.finalCqWait) {
            return "FINAL_CQ_RESPONSE_WAIT";
        }
        if (!machine.cqWorkerActive) {
            return "CQ_WORKER_IDLE_OR_RESPONSE_WAIT";
        }
        if (operatorHold) {
            return "OPERATOR_HOLD";
        }
        if (!safetyHold && connectionReady) {
            return "READY_CQ";
        }
        return "SAFETY_OR_CONNECTION_HOLD";
    }

    public String describeSlot(QsoSnapshot snapshot, long now) {
        StringBuilder sb = new StringBuilder();
        FtMode mode = snapshot.mode;
        String state = snapshot.stateName;
        // The prefix matches the keys recordLease builds, so only this slot's records are
        // gathered. Each one is removed after it is read, so it is reported only once.
        String prefix = mode + ":" + snapshot.slot + ":";
        StringBuilder ids = new StringBuilder();
        StringBuilder sources = new StringBuilder();
        long attempts = 0L;
        int retained = 0;
        Iterator<Map.Entry<String, LeaseRecord>> iterator =
            ((LinkedHashMap<String, LeaseRecord>) primary).entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LeaseRecord> entry = iterator.next();
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            LeaseRecord value = entry.getValue();
            attempts += value.attempts;
            if (sources.length() > 0) {
                sources.append(',');
            }
            sources.append(entry.getKey().substring(prefix.length()));
            for (Object id : value.leaseIds) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(id);
                retained++;
            }
            iterator.remove();
        }
        // offset is how far into the slot the snapshot was first seen. gap counts whole slots that
        // have passed since, minus one; for example, slot 30000, now 61000 and slotMs 15000 give 2
        // - 1 = 1.
        long offset = snapshot.firstSeenMs - snapshot.slot;
        long gap = Math.max(
            0L,
            Math.floorDiv(now - snapshot.slot, mode.slotMs) - 1L);
        String outcome;
        // Lease attempts outrank everything else. Next, a late first sight (more than 500 ms) or a
        // skipped slot marks the observation as partial; then a state change; then a ready state
        // seen with no lease. Otherwise the state itself is reported.
        if (attempts > 1L) {
            outcome = "MULTIPLE_RESERVATIONS_UNATTRIBUTED";
        } else if (attempts == 1L) {
            outcome = "RESERVATION_SEEN_UNATTRIBUTED";
        } else if (offset > 500L || gap > 0L) {
            outcome = "UNKNOWN_PARTIAL_OBSERVATION";
        } else if (snapshot.changed) {
            outcome = "STATE_CHANGED";
        } else if ("READY_QSO".equals(state) || "READY_CQ".equals(state)) {
            outcome = "UNRESERVED_READY_SNAPSHOT";
        } else {
            outcome = state;
        }
        sb.append("TX_SLOT_OBSERVATION|scope=sampled");
        sb.append("|mode=").append(mode);
        sb.append("|slot=").append(snapshot.slot);
        sb.append("|source=").append(snapshot.source);
        sb.append("|sampledGeneration=").append(snapshot.generation);
        sb.append("|state=").append(state);
        sb.append("|outcome=").append(outcome);
        sb.append("|leaseIds=").append(ids);
        sb.append("|leaseSources=").append(sources);
        sb.append("|leaseGeneration=").append("unknown");
        sb.append("|attemptCount=").append(attempts);
        sb.append("|retainedLeaseIds=").append(retained);
        CodeUtils.appendLong(sb, "|firstOffsetMs=", offset, "|gapSlots=");
        sb.append(gap);
        return sb.toString();
    }

    public void observe(MachineState machine, ErrorConsumer sink) {
        // With no mode there is no slot to compute, so nothing is observed.
        if (machine.mode == null) {
            return;
        }
        String summary = null;
        synchronized (this) {
            FtMode mode = machine.mode;
            long slot = BelletoUtils.floorToSlot(machine.timeMs, mode);
            QsoSnapshot snapshot = (QsoSnapshot) this.secondary;
            // Same slot and mode: only flag a change of state or generation. A new slot or mode:
            // summarize the old snapshot and start a fresh one.
            if (snapshot == null || (snapshot.slot == slot && snapshot.mode == machine.mode)) {
                if (snapshot == null) {
                    this.secondary = new QsoSnapshot(machine, slot);
                } else if (!snapshot.stateName.equals(automationState(machine, slot)) || ((QsoSnapshot) this.secondary).generation != (machine.qsoActive ? machine.qsoGeneration : machine.cqGeneration)) {
                    ((QsoSnapshot) this.secondary).changed = true;
                }
            } else {
                summary = describeSlot(snapshot, machine.timeMs);
                this.secondary = new QsoSnapshot(machine, slot);
            }
        }
        // The consumer is called outside the lock, so a slow consumer does not block other observe
        // or recordLease calls.
        if (summary != null) {
            try {
                sink.accept(summary);
            }
            catch (RuntimeException | LinkageError e) {
                // Failures of the summary consumer are ignored.
            }
        }
    }

    public void traceAux(MainActivityBridge bridge, String fields) {
        long time;
        try {
            time = bridge.traceTime();
        }
        catch (RuntimeException | LinkageError e) {
            ((AtomicLong) primary).getAndUpdate(new IncrementOperator());
            return;
        }
        enqueueTrace(bridge, "TX_AUX", fields, time);
    }

    public void enqueueTrace(MainActivityBridge bridge, String schema, String fields, long clockOffset) {
        AtomicLong queued = (AtomicLong) primary;
        AtomicLong scheduled = (AtomicLong) this.secondary;
        final String entry;
        try {
            // A negative offset is written as "unknown". For example, "TX_AUX|at=1234|" followed
            // by fields.
            String at = clockOffset < 0 ? "unknown" : String.valueOf(clockOffset);
            entry = schema + "|at=" + at + "|" + fields;
        }
        catch (RuntimeException | LinkageError e) {
            queued.getAndUpdate(new IncrementOperator());
            return;
        }
        // The scheduled count goes up before submitting. If submit returns false or throws, it is
        // taken back and the trace is counted as dropped instead.
        scheduled.getAndUpdate(new IncrementOperator());
        boolean ok = false;
        try {
            DeferredTask task = new DeferredTask(this, bridge, entry, 2);
            ok = bridge.activity.scopedTasks.submit(task, "qso-tx-trace-drain");
        }
        catch (RuntimeException | LinkageError e) {
            // Counted as a scheduling failure below.
        }
        if (!ok) {
            scheduled.decrementAndGet();
            queued.getAndUpdate(new IncrementOperator());
        }
    }

    public synchronized void recordLease(Owner2 type, SlotWindow window, ReleaseToken token) {
        // Only QSO and AUTO_CQ leases that carry a token are recorded.
        if (token == null || (type != Owner2.QSO && type != Owner2.AUTO_CQ)) {
            return;
        }
        Map<String, LeaseRecord> values = (LinkedHashMap<String, LeaseRecord>) primary;
        FtMode mode = window.mode;
        long slot = window.slot;
        String kind = type.name();
        String key = mode + ":" + slot + ":" + kind;
        LeaseRecord record = values.computeIfAbsent(key, _ -> new LeaseRecord());
        long leaseId = token.id;
        ArrayList retained = record.leaseIds;
        int count = record.attempts;
        // attempts stops at Integer.MAX_VALUE instead of overflowing. Only the 8 newest lease ids
        // are kept, so a ninth drops the first.
        if (count < Integer.MAX_VALUE) {
            count++;
            record.attempts = count;
        }
        if (retained.size() == 8) {
            retained.remove(0);
        }
        retained.add(leaseId);
        // The map holds at most 16 keys; the oldest-inserted key is dropped first.
        while (((LinkedHashMap) primary).size() > 16) {
            Object oldestKey = ((LinkedHashMap) primary).keySet().iterator().next();
            ((LinkedHashMap) primary).remove(oldestKey);
        }
    }

    public void dispatch(ContextHolder holder, ValidationRecord record) {
        // Acts as a null check on holder before any task is queued.
        holder.getClass();
        RadioOperatingController controller = (RadioOperatingController) this.secondary;
        DeferredTask task = new DeferredTask(this, holder, record, 3);
        ((SerialExecutor2) controller.first).execute(task);
    }

    public void dispatchDelayed(ContextHolder holder, int reason) {
        holder.getClass();
        RadioOperatingController controller = (RadioOperatingController) this.secondary;
        // Runs on the controller's serial executor, like dispatch, passing false and the reason to
        // the stop task.
        WorkStopTask task = new WorkStopTask((TaskExecutor) primary, holder, false, reason);
        ((SerialExecutor2) controller.first).execute(task);
    }

    public TxSlotTracer(TaskExecutor taskExecutor, RadioOperatingController controller) {
        // Both arguments are null-checked here rather than failing later inside dispatch.
        taskExecutor.getClass();
        controller.getClass();
        this.primary = taskExecutor;
        this.secondary = controller;
    }

    public TxSlotTracer(LinkedHashSet declaredDependencies, LinkedHashSet executionDependencies) {
        // Removes from the caller's execution set every dependency that is also declared, then
        // copies both sets into lists in iteration order.
        executionDependencies.removeAll(declaredDependencies);
        primary = new ArrayList<>(declaredDependencies);
        secondary = new ArrayList<>(executionDependencies);
    }
}

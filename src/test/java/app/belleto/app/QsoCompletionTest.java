package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A finished QSO claimed once and committed to the log once, under the activation's courtesy and dupe rules. */
public class QsoCompletionTest {
    private static final long DAY_START = 1_700_006_400_000L; // 2023-11-15 00:00 UTC

    private final QsoLogController log = new QsoLogController();
    private final QsoCompletionController completion = new QsoCompletionController(log);
    private final List<QsoLogEntry> written = new ArrayList<>();
    private boolean diskFull;
    private final QsoCompletionController.PersistentWriter writer = entry -> !diskFull && written.add(entry);

    private static QsoWorkflowCoordinator workingK1abc(OperatingMode mode, boolean alreadyWorked) {
        StationRecord station = new StationRecord("K1ABC");
        station.updateFrom(FtxDecoderParser.parse("BP -07 0.2 1234 ~ CQ K1ABC FN31", DigitalMode.FT8, DAY_START)
                .spots.get(0));
        QsoWorkflowCoordinator workflow = new QsoWorkflowCoordinator();
        workflow.configureStation("W9XYZ", "EN52");
        workflow.startFreshFromTarget(QsoTarget.from(station));
        workflow.begin(mode, DAY_START, alreadyWorked);
        workflow.beginCompletion("K1ABC");
        return workflow;
    }

    private static QsoLogEntry qso(String call, long start, long frequencyHz, ActivityKind kind, String session,
                                   String myReference) {
        return new QsoLogEntry(call, start, DigitalMode.FT8, frequencyHz, "FN31", "-07", "-12", "W9XYZ", kind,
                session, myReference, "", "");
    }

    @Test
    public void aFinishedQsoIsClaimedOnceAndLoggedOnce() throws Exception {
        QsoWorkflowCoordinator workflow = workingK1abc(OperatingMode.HUNTER, false);
        QsoCompletionController.CompletionPlan plan =
                completion.claim(workflow, ActivitySession.normal(), OperatingMode.HUNTER, true);
        assertTrue(plan.claimed);
        assertTrue(plan.sendCourtesy73);
        assertFalse(plan.suppressDuplicate);
        assertFalse(completion.claim(workflow, ActivitySession.normal(), OperatingMode.HUNTER, true).claimed);

        QsoLogEntry entry = qso("K1ABC", DAY_START, 14_074_000L, ActivityKind.NORMAL, "NORMAL", "");
        assertEquals(QsoCompletionController.CommitState.COMMITTED, completion.commit(entry, workflow, writer).state);
        assertEquals(QsoCompletionController.CommitState.ALREADY_COMMITTED,
                completion.commit(entry, workflow, writer).state);
        assertEquals(1, written.size());
        assertEquals(1, log.size());
    }

    @Test
    public void aFailedWriteLeavesTheLogAloneAndWaitsAcrossARestart() throws Exception {
        QsoLogEntry entry = qso("K1ABC", DAY_START, 14_074_000L, ActivityKind.NORMAL, "NORMAL", "");
        diskFull = true;
        QsoCompletionController.CommitResult result = completion.commit(entry, null, writer);
        assertFalse(result.accepted());
        assertEquals(0, log.size());
        completion.enqueueWriteFailure(entry, OperatingMode.ACTIVATOR);
        completion.enqueueWriteFailure(entry, OperatingMode.ACTIVATOR);
        assertEquals(1, completion.pendingCount());

        QsoCompletionController restarted = new QsoCompletionController(new QsoLogController());
        restarted.restorePending(completion.pendingJson());
        PendingQsoLog waiting = restarted.firstWriteFailure();
        assertEquals(entry.identityKey(), waiting.entry.identityKey());
        assertEquals(OperatingMode.ACTIVATOR, waiting.sourceMode);
        assertTrue(restarted.hasPendingFor("k1abc"));
    }

    @Test
    public void anActivationSendsNoCourtesy73AndKeepsOneContactPerBandAndDay() throws Exception {
        ActivitySession park = ActivitySession.start(ActivityKind.POTA, "US-1234", DAY_START, "s1");
        QsoCompletionController.CompletionPlan plan = completion.claim(
                workingK1abc(OperatingMode.ACTIVATOR, true), park, OperatingMode.ACTIVATOR, true);
        assertFalse(plan.sendCourtesy73);
        assertTrue(plan.suppressDuplicate);

        completion.commit(qso("K1ABC", DAY_START + 60_000L, 14_074_000L, ActivityKind.POTA, "s1", "US-1234"),
                null, writer);
        assertEquals(QsoCompletionController.CommitState.DUPLICATE_SUPPRESSED, completion.commit(
                qso("K1ABC", DAY_START + 600_000L, 14_080_000L, ActivityKind.POTA, "s1", "US-1234"), null, writer).state);
        assertEquals(QsoCompletionController.CommitState.COMMITTED, completion.commit(
                qso("K1ABC", DAY_START + 700_000L, 7_074_000L, ActivityKind.POTA, "s1", "US-1234"), null, writer).state);
        assertEquals(QsoCompletionController.CommitState.COMMITTED, completion.commit(
                qso("K1ABC", DAY_START + 86_400_000L, 14_074_000L, ActivityKind.POTA, "s1", "US-1234"), null, writer).state);

        List<QsoLogEntry> summit = Arrays.asList(
                qso("K1ABC", DAY_START, 14_074_000L, ActivityKind.SOTA, "s2", "W7A/AE-001"));
        assertTrue(QsoDupePolicy.isDuplicate(
                qso("K1ABC", DAY_START + 86_400_000L, 7_074_000L, ActivityKind.SOTA, "s2", "W7A/AE-001"), summit));
        assertFalse(QsoDupePolicy.isDuplicate(
                qso("K1ABC", DAY_START, 14_074_000L, ActivityKind.SOTA, "s3", "W7A/AE-001"), summit));
        assertFalse(QsoDupePolicy.isDuplicate(qso("K1ABC", DAY_START, 14_074_000L, ActivityKind.NORMAL, "NORMAL", ""),
                Arrays.asList(qso("K1ABC", DAY_START, 14_074_000L, ActivityKind.NORMAL, "NORMAL", ""))));
    }
}

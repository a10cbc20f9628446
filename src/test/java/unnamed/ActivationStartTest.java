/*
 * Checks that starting an activation through the store makes it the current, active one and
 * advances the state revision by exactly one. It also checks that the activation is saved, so a
 * fresh store over the same preferences reads back its program, start time, references and flags.
 * A second test runs the callable path with no references. It expects an error result and no
 * change to the current activation, the revision or the saved preferences.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;

/** Starting an activation (the activator's park or summit): it becomes current and is saved. */
@RunWith(RobolectricTestRunner.class)
public class ActivationStartTest {
    /**
     * A fixed epoch-millisecond start, so the reloaded startMs can be compared exactly.
     */
    private static final long START = 1_700_000_000_000L;

    /**
     * Each code becomes a POTA reference, with its array index as the first argument. The codes
     * keep their case here; the store's path upper-cases them.
     */
    private static List<ActivationReference> parks(String... codes) {
        ActivationReference[] references = new ActivationReference[codes.length];
        for (int i = 0; i < codes.length; i++) {
            references[i] = ActivationReference.legacySession(i, ProgramId.POTA, codes[i]);
        }
        return Arrays.asList(references);
    }

    @Test
    public void startedActivationIsCurrentAndSurvivesARestart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ActivationStore store = activity.activationStore;
        assertFalse(store.current().isActive());
        // Captured before the start so the assertion below can require exactly one revision step.
        long revision = store.state.revision;

        Activation started = store.resolveOnRadio(ProgramId.POTA, parks("us-1234", "US-5678"), START, true,
                new StatusFlags(true, false, true));

        assertTrue(store.current().isActive());
        assertEquals(started.sessionId, store.current().sessionId);
        assertEquals(revision + 1, store.state.revision);
        assertEquals(1, store.listActivations().size());
        // The next start reads it back from the saved settings.
        Activation reloaded = new ActivationStore(new ActivityStateStore(activity.preferences, null), null).current();
        assertTrue(reloaded.isActive());
        assertEquals(ProgramId.POTA, reloaded.program);
        assertEquals(started.sessionId, reloaded.sessionId);
        assertEquals(START, reloaded.startMs);
        assertTrue(reloaded.commentEnabled);
        assertEquals(2, reloaded.references.size());
        // Given as "us-1234", the reference comes back upper-cased.
        assertEquals("US-1234", ((ActivationReference) reloaded.references.get(0)).reference);
        assertEquals("US-5678", ((ActivationReference) reloaded.references.get(1)).reference);
        // StatusFlags(true, false, true) reads back as transmitting, not receiving, armed, in that
        // argument order.
        assertTrue(reloaded.flags.transmitting);
        assertFalse(reloaded.flags.receiving);
        assertTrue(reloaded.flags.armed);
    }

    @Test
    public void anActivationWithoutReferencesIsRefusedAndNothingChanges() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ActivationController controller = new ActivationController(((ActivityBinding) activity.services.dispatcher).bridge,
                activity.activationWorkflow,
                activity.taskRunner);
        controller.helper = activity.activationWorkflow;
        long revision = activity.activationStore.state.revision;

        // parks() with no codes gives an empty list, which is the refused case.
        LookupResult result = (LookupResult) new ActivationCallable(controller, ProgramId.POTA, parks(), START, false,
                new StatusFlags(false, true, false)).call();

        assertNull(result.value);
        assertEquals("Activation not started: Activation needs a program and at least one reference", result.error);
        assertFalse(activity.activationStore.current().isActive());
        assertEquals(revision, activity.activationStore.state.revision);
        // No "activity_kind" key shows nothing was written to the saved settings.
        assertFalse(activity.preferences.contains("activity_kind"));
    }
}

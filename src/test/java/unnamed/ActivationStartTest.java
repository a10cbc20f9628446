package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;

/** Starting an activation (the activator's park or summit): it becomes current and is saved. */
@RunWith(RobolectricTestRunner.class)
public class ActivationStartTest {
    private static final long START = 1_700_000_000_000L;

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
        assertEquals("US-1234", ((ActivationReference) reloaded.references.get(0)).reference);
        assertEquals("US-5678", ((ActivationReference) reloaded.references.get(1)).reference);
        assertTrue(reloaded.flags.transmitting);
        assertFalse(reloaded.flags.receiving);
        assertTrue(reloaded.flags.armed);
    }

    @Test
    public void anActivationStartedFromItsFormIsCurrentSavedAndTheFormCloses() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        ThemeColors colors = ThemeColors.a(activity);
        // The activation screen's form controller, as the activation UI builds it over the app's
        // catalog session, with the screen's bridge and binding as its session.
        AppSupport session = new AppSupport(binding.bridge, binding);
        ActivationDialogController2 form = (ActivationDialogController2) new ActivationDialogController(activity, colors,
                session, activity.uiPoster, activity.catalog, null, binding).dialog;
        boolean[] followUp = {false};

        // The form's confirm, as ActivationSubmitListener hands it on: the start task with the
        // form's generation, start flag and onSaved (CallbackTask kind 1).
        form.cacheHolder.close();
        new ButtonEnableTask(form.cacheHolder, form.cacheHolder.closeCount, new ConditionSupplier(1, new AtomicBoolean(true)),
                activity.settings.loadAutomationLevel(), new Button(activity), new AppSupport(activity, colors, session, session),
                ProgramId.POTA, parks("US-1234"), false, false, new StatusFlags(true, false, false),
                binding.settingsFor(ProgramId.POTA), new CallbackTask(form, null, null, (Runnable) () -> followUp[0] = true, 1))
                .run();
        for (int i = 0; i < 500 && !activity.activationStore.current().isActive(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        Activation current = activity.activationStore.current();
        assertTrue(current.isActive());
        assertEquals(ProgramId.POTA, current.program);
        assertEquals("US-1234", ((ActivationReference) current.references.get(0)).reference);
        Activation reloaded = new ActivationStore(new ActivityStateStore(activity.preferences, null), null).current();
        assertEquals(current.sessionId, reloaded.sessionId);
        // The form took itself down and ran its caller's follow-up.
        assertTrue(followUp[0]);
    }

    @Test
    public void anActivationWithoutReferencesIsRefusedAndNothingChanges() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ActivationController controller = new ActivationController(((ActivityBinding) activity.services.dispatcher).bridge,
                activity.activationWorkflow,
                activity.taskRunner);
        controller.helper = activity.activationWorkflow;
        long revision = activity.activationStore.state.revision;

        LookupResult result = (LookupResult) new ActivationCallable(controller, ProgramId.POTA, parks(), START, false,
                new StatusFlags(false, true, false)).call();

        assertNull(result.value);
        assertEquals("Activation not started: Activation needs a program and at least one reference", result.error);
        assertFalse(activity.activationStore.current().isActive());
        assertEquals(revision, activity.activationStore.state.revision);
        assertFalse(activity.preferences.contains("activity_kind"));
    }
}

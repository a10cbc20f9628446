package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;
import unnamed.GridApplyClickListener;
import unnamed.PageType;
import unnamed.StationSetupPanel;

/**
 * The station page's settings and the waterfall page's TX offset, shown in the status strip, saved
 * and shown again after a restart; a grid applied by hand on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StationSettingsSaveTest {
    // The first button under view that passes which.
    private static Button find(View view, Predicate<Button> which) {
        if (view instanceof Button && which.test((Button) view)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), which);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void stationPageSaveAndTxOffsetSurviveARestart() throws Exception {
        StartedApp first = StartedApp.start("K1ABC");
        MainActivity activity = first.activity;
        activity.stationProfile.saveStation("K1ABC", "FN42", "");
        activity.views.workspace.tabButtons.get(PageType.STATION).performClick();
        first.runFor(Duration.ofMillis(200));
        // A grid applied by hand is shown as entered by hand, in the strip's grid cell only.
        String gridTab = activity.getString(R.string.grid_square_title);
        find(activity.views.workspace.container, b -> gridTab.contentEquals(b.getText())).performClick();
        Button apply = find(activity.views.workspace.container, b -> shadowOf(b).getOnClickListener() instanceof GridApplyClickListener);
        ViewGroup gridSection = (ViewGroup) apply.getParent();
        ((EditText) gridSection.getChildAt(1)).setText("fn31");
        apply.performClick();
        first.runFor(Duration.ofMillis(200));
        assertEquals(activity.getString(R.string.grid_source_manual), ((TextView) gridSection.getChildAt(0)).getText().toString());
        assertEquals("FN31", activity.views.statusLabel.getText().toString());
        assertFalse(activity.views.gridText.getText().toString().contains("FN31"));
        // The setup panel's controls, on the page: fresh-report box, callsign, background receive,
        // decode effort, automation level, DT warning (seconds), ...
        StationSetupPanel panel = activity.views.mapController;
        ((EditText) panel.controls[1]).setText("w1aw");
        ((CheckBox) panel.controls[2]).performClick();
        assertEquals(activity.getString(R.string.background_receive_channel), ((CheckBox) panel.controls[2]).getText().toString());
        panel.effortSeek.setProgress(3);
        ((EditText) panel.controls[5]).setText("1.5");
        // Continuous automation asks first; the notice is answered.
        SeekBar automation = (SeekBar) panel.controls[4];
        shadowOf(automation).getOnSeekBarChangeListener().onProgressChanged(automation, 2, true);
        assertEquals(0, automation.getProgress());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.idle();
        activity.views.workspace.container.findViewWithTag("workspace-save-settings").performClick();
        assertTrue(first.runUntil(Duration.ofSeconds(5), () -> !panel.busy));

        activity.views.workspace.tabButtons.get(PageType.WATERFALL).performClick();
        assertTrue(first.runUntil(Duration.ofSeconds(5), () -> activity.views.pickerSet.offsetField != null));
        // The offset row: label, offset field, Set, Lock. The lock starts locked and is released.
        EditText offset = activity.views.pickerSet.offsetField;
        offset.setText("1234");
        ((ViewGroup) offset.getParent()).getChildAt(2).performClick();
        first.idle();
        // The status strip's offset cell shows the offset set.
        assertEquals("1234", activity.views.titleText.getText().toString());
        assertTrue(activity.views.pickerSet.isOffsetLocked());
        activity.views.pickerSet.lockButton.performClick();
        first.runFor(Duration.ofMillis(200));
        first.close();

        StartedApp second = StartedApp.start(null);
        MainActivity restarted = second.activity;
        assertTrue(second.runUntil(Duration.ofSeconds(10), () -> restarted.views.mapController != null));
        StationSetupPanel shown = restarted.views.mapController;
        assertEquals("W1AW", ((EditText) shown.controls[1]).getText().toString());
        assertTrue(((CheckBox) shown.controls[2]).isChecked());
        assertEquals(3, shown.effortSeek.getProgress());
        assertEquals(2, ((SeekBar) shown.controls[4]).getProgress());
        assertEquals("1.5", ((EditText) shown.controls[5]).getText().toString());
        restarted.views.workspace.tabButtons.get(PageType.WATERFALL).performClick();
        assertTrue(second.runUntil(Duration.ofSeconds(5), () -> restarted.views.pickerSet.offsetField != null));
        assertEquals("1234", restarted.views.pickerSet.offsetField.getText().toString());
        assertFalse(restarted.views.pickerSet.isOffsetLocked());
        second.close();
    }
}

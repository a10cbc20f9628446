package standins;


import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.Band;
import unnamed.SessionHost;

/**
 * The start (README, "Start"), run by `mvn -Pstart test` and by no test run: the app in its host,
 * Robolectric, started by StartedApp with its stand-ins, its main thread run in real time for
 * start.seconds (60 by default); then the window and each open dialog are saved as PNG under
 * target/ and the app's log is printed. As the device's user it allows each permission the app
 * asks for (the microphone at its startup), and as the operator it picks the radio's USB audio.
 * start.callsign, when given, is saved first; start.signals is what the radio hears: a file of
 * RadioAudio.schedule lines, or the lines themselves split by
 * ';'. start.reports are receptions of the station's signal for PSK Reporter's live feed: lines
 * `receiver locator snrDb frequencyHz` split by ';'. It fails when the app throws, on the main thread or on
 * another.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
public class Start {
    @Test
    public void run() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> thrown.add(error));
        // The stand-ins are the Internet the app reaches: its network is up and validated.
        StartedApp.online();
        try (StartedApp app = StartedApp.start(System.getProperty("start.callsign"))) {
            // The operator picks the radio's USB audio; the device's user allows what the app asks.
            app.pickRadioAudio();
            String signals = System.getProperty("start.signals", "");
            app.radio.audio.schedule(Files.isRegularFile(Path.of(signals))
                    ? Files.readString(Path.of(signals)) : signals.replace(';', '\n'));
            publishReports(app, System.getProperty("start.reports", ""));
            app.runUntil(Duration.ofSeconds(Long.getLong("start.seconds", 60)), () -> {
                app.allowPermissions();
                return false;
            });
            save(app.activity.getWindow().getDecorView(), "window");
            int dialogs = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) save(dialog.getWindow().getDecorView(), "dialog-" + ++dialogs);
            }
        } finally {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg
                        + (item.throwable == null ? "" : "\n" + Log.getStackTraceString(item.throwable)));
            }
        }
        if (!thrown.isEmpty()) throw new AssertionError("the app threw", thrown.get(0));
    }

    /**
     * Publishes start.reports to the broker stand-in once the live monitor has subscribed: reports
     * of the station's call and grid in the app's mode, sent now.
     */
    private static void publishReports(StartedApp app, String reports) throws Exception {
        if (reports.isBlank() || !app.runUntil(Duration.ofSeconds(30),
                () -> "MQTT live".equals(app.activity.radioLogger.statusText))) {
            return;
        }
        SessionHost station = app.activity.radioLogger.dispatcher;
        for (String report : reports.split(";")) {
            String[] field = report.trim().split("\\s+");
            long frequencyHz = Long.parseLong(field[3]);
            app.broker.publish(station.ownCallsign(), station.stationGrid(), field[0], field[1], frequencyHz,
                    station.currentMode().label, Integer.parseInt(field[2]), System.currentTimeMillis() / 1000L,
                    Band.fromFrequency(frequencyHz).label);
        }
    }

    private static void save(View view, String name) throws IOException {
        // Laid out as it is now (rows added since the last frame among it), then drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}

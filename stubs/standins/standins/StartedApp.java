package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Spinner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import localservers.LocalServers;
import localservers.MqttBroker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase;
import unnamed.ConnectionState;
import unnamed.ServerRedirect;

/**
 * The app started as the README's start starts it, for the start itself and for the job tests (run
 * it from a Robolectric test): the stand-in servers, with the server_redirect setting pointing at
 * them; the keystore stand-in installed; the device's boot count set; the stand-in IC-7300
 * attached (USB CAT and audio); the operator's callsign saved when one is given; then MainActivity
 * created, started and resumed and what it posts to the main thread run.
 */
public final class StartedApp implements AutoCloseable {
    public final LocalServers servers;
    public final MqttBroker broker;
    public final CivTransceiver radio;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private ShadowActivity.PermissionsRequest answered;

    private StartedApp(LocalServers servers, MqttBroker broker, CivTransceiver radio,
            ActivityController<MainActivity> controller) {
        this.servers = servers;
        this.broker = broker;
        this.radio = radio;
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app for a returning operator with this callsign, or for a new one when it is null. */
    public static StartedApp start(String callsign) throws Exception {
        LocalServers servers = LocalServers.start();
        // The SOTA and WWFF spot feeds that the spot poller reads list no one until a test posts
        // spots there.
        servers.documents.put("https://api-db2.sota.org.uk/api/spots/100/all%7Call?client=BelleTo&user=anon",
                "application/json", "[]");
        servers.documents.put("https://spots.wwff.co/static/spots.json", "application/json", "[]");
        // PSK Reporter's live feed: the broker stand-in, whose certificate the JVM then trusts.
        MqttBroker broker = MqttBroker.start();
        SSLContext.setDefault(broker.sslContext());
        SharedPreferences.Editor settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("radio_io_harness", 0).edit()
                .putString(ServerRedirect.PREFERENCE_KEY, servers.address() + " " + broker.redirectEntry());
        if (callsign != null) settings.putString("callsign", callsign);
        settings.commit();
        AndroidKeyStore.install();
        // A device always has a boot count, which the app's stored clocks (GPS time among them) are
        // kept for.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        // A new process: the operator database opens in this sandbox, not in an earlier test's.
        OperatorDataDatabase.instance = null;
        // The startup pass starts the UI performance monitor, which asks for every frame: frames
        // come only as the clock moves on, or idling would never end.
        ShadowChoreographer.setPaused(true);
        CivTransceiver radio = CivTransceiver.ic7300().attach();
        StartedApp app = new StartedApp(servers, broker, radio, Robolectric.buildActivity(MainActivity.class).setup());
        // The startup load of the log runs on the log store's worker, which then hands the startup
        // sequence to the main thread: it is waited for, then the sequence runs.
        if (app.activity.radioController != null) {
            ((unnamed.LogStore) app.activity.radioController.first).worker.call(() -> null);
        }
        app.idle();
        return app;
    }

    /**
     * A configuration change: the activity recreated as Android does it (Robolectric's recreate);
     * returns the new activity. Robolectric asks for the window's focus before its first frame,
     * which comes only as the clock moves on: then the frame is given first.
     */
    public MainActivity recreate() {
        try {
            controller.recreate();
        } catch (NullPointerException noFrameYet) {
            idle();
            controller.windowFocusChanged(true).topActivityResumed(true);
        }
        return controller.get();
    }

    /** Android's active network reads as up and validated: the stand-in servers are the app's Internet. */
    public static void online() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /**
     * Picks the radio's USB audio for RX and TX in the radio panel's spinners, as the operator does;
     * true once the radio is in receive.
     */
    public boolean pickRadioAudio() throws InterruptedException {
        Spinner rx = activity.audioRoutes.rxSpinner;
        Spinner tx = activity.audioRoutes.txSpinner;
        runUntil(Duration.ofSeconds(5), () -> !tx.getAdapter().isEmpty());
        rx.getOnItemSelectedListener().onItemSelected(rx, null, 0, 0);
        tx.setSelection(0);
        tx.getOnItemSelectedListener().onItemSelected(tx, null, 0, 0);
        return runUntil(Duration.ofSeconds(10), () -> activity.radioSession.getMode() == ConnectionState.RX);
    }

    /** Answers the app's latest permission prompt, once, as a user who allows it. */
    public void allowPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Each one granted (PERMISSION_GRANTED is 0), answered as the platform does, which also
        // closes the request, so that the app may ask again.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    /** Runs what is due on the main thread, with the frame that is due (a frame's delay on). */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** Runs the main thread for this long in real time: its clock keeps up with the wall clock. */
    public void runFor(Duration duration) throws InterruptedException {
        runUntil(duration, () -> false);
    }

    /** Runs the main thread in real time until done says true (then true) or for at most limit. */
    public boolean runUntil(Duration limit, BooleanSupplier done) throws InterruptedException {
        long start = System.nanoTime();
        long clockStart = SystemClock.uptimeMillis();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() - start > limit.toNanos()) return false;
            long behind = clockStart + (System.nanoTime() - start) / 1_000_000 - SystemClock.uptimeMillis();
            // At most 50 ms at a time, so that the app's worker threads (CAT, audio) answer in between
            // as they would in real time, also when the machine is slow.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, Math.min(50, behind))));
            Thread.sleep(behind > 50 ? 1 : 10);
        }
        return true;
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        // The runtime's shutdown steps (the receive loop, capture and decoder among them) run on
        // the main thread one after another, as its looper keeps running; else they would go on
        // receiving in the next tests.
        try {
            runUntil(Duration.ofSeconds(10), () -> activity.shutdownRegistry == null || activity.shutdownRegistry.finished);
            idle();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        servers.close();
        broker.close();
    }
}

/*
 * Drives BackgroundReceiveService under Robolectric by calling onStartCommand directly on a
 * freshly created instance and reading the ShadowService afterwards. The shadow shows the
 * foreground notification, its id and type, and whether the service stopped itself and with which
 * start id. The tests cover a plain start, a start with a permitted USB device attached, a start
 * the system refuses, and a start carrying the STOP action. The STOP action string is kept as a
 * constant so that the notification's action and a hand-built intent are checked against the same
 * value.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

/** The foreground service that keeps receive running while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReceiveServiceTest {
    /**
     * Must equal the action the service puts on its notification's stop intent. The first test
     * reads it back from the notification, and the last test sends it directly.
     */
    private static final String STOP = "app.belleto.app.action.STOP_BACKGROUND_RECEIVE";

    /**
     * Builds and creates the service but does not start it, so each test makes its own
     * onStartCommand calls with start ids it chooses.
     */
    private static BackgroundReceiveService created() {
        return Robolectric.buildService(BackgroundReceiveService.class).create().get();
    }

    @Test
    public void startPromotesToForegroundForMicrophoneWithAStopAction() {
        BackgroundReceiveService service = created();
        // START_NOT_STICKY means the system is not asked to recreate the service if it is killed.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));

        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        // The notification id and the channel id are checked as literals, so renaming either one
        // in the service breaks this test.
        assertEquals(7301, shadow.getLastForegroundNotificationId());
        assertEquals("belleto_background_receive", notification.getChannelId());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("belleto_background_receive"));
        // No USB radio with permission: the least privilege, microphone only.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        // The notification's action sends the STOP intent back to this service.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(STOP, stop.getAction());
        assertEquals(BackgroundReceiveService.class.getName(), stop.getComponent().getClassName());
        // A promotion that succeeds must leave the service running.
        assertFalse(shadow.isStoppedBySelf());
    }

    @Test
    public void permittedUsbRadioAddsConnectedDeviceAndFailedPromotionStops() {
        BackgroundReceiveService service = created();
        UsbManager usb = service.getSystemService(UsbManager.class);
        // The device is registered with the shadow UsbManager with permission granted (the true
        // passed to addOrUpdateUsbDevice). That grant is what adds the connected-device type on
        // top of microphone.
        UsbDevice radio = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0xa34c, 2, 0, 0, "QRP Labs",
                "QDX", "1.0", new UsbConfiguration[0], "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usb).addOrUpdateUsbDevice(radio, true);
        service.onStartCommand(new Intent(), 0, 1);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.getForegroundServiceType());

        // The system refuses the promotion (both the combined type and microphone alone): the
        // service stops itself rather than run without its notification.
        BackgroundReceiveService refused = created();
        shadowOf(refused).setThrowInStartForeground(new IllegalStateException("not allowed"));
        // Start id 4 is used so the check below can tell that stopSelf received this call's id.
        assertEquals(Service.START_NOT_STICKY, refused.onStartCommand(new Intent(), 0, 4));
        assertTrue(shadowOf(refused).isStoppedBySelf());
        assertEquals(4, shadowOf(refused).getStopSelfId());
    }

    @Test
    public void stopActionClearsTheSettingAndLeavesForeground() {
        BackgroundReceiveService service = created();
        SharedPreferences preferences = service.getSharedPreferences("radio_io_harness", Context.MODE_PRIVATE);
        // commit writes the value synchronously, so true is stored before the service starts and
        // then clears it.
        preferences.edit().putBoolean("background_receive", true).commit();
        // A first start brings the service into the foreground, so the STOP start has a foreground
        // state to leave.
        service.onStartCommand(new Intent(), 0, 1);

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(STOP), 0, 2));
        // The read defaults to true, so false can only come from the service having written it.
        assertFalse(preferences.getBoolean("background_receive", true));
        ShadowService shadow = shadowOf(service);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
        assertTrue(shadow.isStoppedBySelf());
        // The service stops with the STOP call's id, 2, not with the id of the first start.
        assertEquals(2, shadow.getStopSelfId());
    }
}

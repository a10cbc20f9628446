package standins;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Robolectric shadows through which the stand-in radio reaches the app (named in
 * robolectric.properties): UsbManager opens an attached stand-in radio's USB device as the radio's
 * own connection; AudioRecord records as Robolectric's ShadowAudioRecord does (from the stand-in
 * codec's input) and is routed to the input it prefers; AudioTrack takes the output device the app
 * prefers, writes 16-bit samples as well as bytes, and plays them out in real time, as a sound card
 * does. A connection opened over a Network (the Wi-Fi the offline tile cache downloads over) goes
 * out over the JVM's own network, as Android's goes out over the network it stands for.
 */
public final class StandInShadows {
    static final Map<UsbDevice, SerialRadio> radios = Collections.synchronizedMap(new WeakHashMap<>());

    private StandInShadows() {
    }

    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            SerialRadio radio = radios.get(device);
            if (radio == null) return super.openDevice(device);
            radio.closed = false;
            return radio;
        }
    }

    @Implements(Network.class)
    public static class NetworkShadow extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    @Implements(AudioRecord.class)
    public static class AudioRecordShadow {
        @RealObject AudioRecord record;
        private ShadowAudioRecord recording;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return ReflectionHelpers.callStaticMethod(ShadowAudioRecord.class, "native_get_min_buff_size",
                    ClassParameter.from(int.class, rate), ClassParameter.from(int.class, channels),
                    ClassParameter.from(int.class, format));
        }

        @Implementation
        protected int native_start(int event, int session) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected boolean native_setInputDevice(int deviceId) {
            return true;
        }

        @Implementation
        protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
            if (recording == null) {
                recording = new ShadowAudioRecord();
                ReflectionHelpers.setField(recording, "audioRecord", record);
            }
            return ReflectionHelpers.callInstanceMethod(recording, "native_read_in_short_array",
                    ClassParameter.from(short[].class, data), ClassParameter.from(int.class, offset),
                    ClassParameter.from(int.class, size), ClassParameter.from(boolean.class, blocking));
        }

        @Implementation
        protected AudioDeviceInfo getRoutedDevice() {
            return record.getPreferredDevice();
        }
    }

    @Implements(AudioTrack.class)
    public static class AudioTrackShadow extends ShadowAudioTrack {
        @RealObject AudioTrack track;
        private long startNanos;
        private long frames;

        @Implementation
        protected boolean native_setOutputDevice(int deviceId) {
            return true;
        }

        @Implementation
        protected int native_write_short(short[] samples, int offset, int count, int format, boolean blocking) {
            ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(samples, offset, count);
            return native_write_byte(bytes.array(), 0, count * 2, format, blocking) / 2;
        }

        @Implementation
        @Override
        protected int native_write_byte(byte[] bytes, int offset, int count, int format, boolean blocking) {
            int written = super.native_write_byte(bytes, offset, count, format, blocking);
            if (startNanos == 0) startNanos = System.nanoTime();
            frames += written / (2 * track.getChannelCount());
            // A write returns once all but the last 100 ms of what was written has played.
            long ahead = frames * 1000 / track.getSampleRate() - 100 - (System.nanoTime() - startNanos) / 1_000_000;
            try {
                if (ahead > 0) Thread.sleep(ahead);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return written;
        }
    }
}

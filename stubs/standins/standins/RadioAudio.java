package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Clock;
import unnamed.FtMode;
import unnamed.MorseCode;

/**
 * Stand-in for the radio's USB audio codec ("USB Audio CODEC"), which the app reaches through
 * Android's AudioManager, AudioRecord and AudioTrack (Robolectric's shadows). Its input carries what
 * the radio hears: noise, and FT8/FT4 signals made by the decoder stand-in's tone generation from a
 * schedule of messages, delivered no faster than the clock runs. The app records it when it asks
 * for this input or for none (a USB codec takes the default input). Robolectric's recordings stamp
 * frame f at f / 48 ms after boot on the monotonic clock; the air's UTC is the app's clock, mapped
 * as the app maps it, by the clocks' current offset. Its output keeps what the app plays on it.
 */
public final class RadioAudio {
    static final int RATE = 48_000;
    /** RMS of the input's noise; a signal's SNR is counted against it in 2500 Hz, as WSJT-X does. */
    public double noise = 300;
    public final AudioDeviceInfo input = device(11, AudioPort.ROLE_SOURCE);
    public final AudioDeviceInfo output = device(12, AudioPort.ROLE_SINK);
    private final List<Signal> signals = new CopyOnWriteArrayList<>();
    private final Map<AudioRecord, Capture> captures = new WeakHashMap<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    private record Signal(long startUtc, short[] pcm, double gain) {
    }

    private static AudioDeviceInfo device(int id, int role) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(AudioPort.class, port, "mName", "USB Audio CODEC");
        ReflectionHelpers.setField(AudioPort.class, port, "mRole", role);
        // A USB codec's channel configurations, as Android lists them: mono and stereo.
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelMasks", role == AudioPort.ROLE_SOURCE
                ? new int[] {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}
                : new int[] {AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO});
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelIndexMasks", new int[0]);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    /**
     * Schedules signals, one a line: "slot mode offsetHz snrDb message", e.g.
     * "0 FT8 1500 -10 CQ K1ABC FN42", where slot 0 is the next slot of that mode to begin and 1 the
     * one after. Blank lines and lines starting with # are skipped.
     */
    public void schedule(String lines) throws ReflectiveOperationException {
        long now = Clock.nowMillis();
        signals.removeIf(signal -> signal.startUtc + 60_000 < now);
        Method generate = Class.forName("app.belleto.app.NativeDecoder")
                .getDeclaredMethod("generateTxPcm", String.class, int.class, float.class);
        generate.setAccessible(true);
        for (String line : lines.split("\n")) {
            String[] field = line.trim().split("\\s+", 5);
            if (field.length < 5 || field[0].startsWith("#")) continue;
            FtMode mode = FtMode.valueOf(field[1].toUpperCase(Locale.ROOT));
            short[] pcm = (short[]) generate.invoke(null, field[4], mode.nativeId, Float.parseFloat(field[2]));
            if (pcm == null) throw new IllegalArgumentException("not a " + mode + " message: " + field[4]);
            double amplitude = noise * Math.sqrt(2 * 2500.0 / (RATE / 2) * Math.pow(10, Double.parseDouble(field[3]) / 10));
            long start = (Math.floorDiv(now, mode.slotMs) + 1 + Long.parseLong(field[0])) * mode.slotMs;
            signals.add(new Signal(start, pcm, amplitude / (0.95 * 32767)));
        }
    }

    /**
     * Keys message in Morse from half a second on, at wpm words a minute (a dot of 1200 / wpm ms;
     * a dash, the gap between characters and between words of 3, 3 and 7 dots) on a tone at
     * offsetHz, ten times the noise's RMS, with 5 ms raised-cosine edges.
     */
    public void cw(String message, int offsetHz, int wpm) {
        int dot = RATE * 1200 / wpm / 1000;
        StringBuilder keying = new StringBuilder();
        for (char c : message.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c == ' ') {
                keying.append("0000");
                continue;
            }
            for (char element : ((String) MorseCode.textToMorse.get(c)).toCharArray()) {
                keying.append(element == '-' ? "1110" : "10");
            }
            keying.append("00");
        }
        short[] pcm = new short[keying.length() * dot];
        int edge = RATE / 200;
        for (int on = keying.indexOf("1"); on >= 0; on = keying.indexOf("1", on)) {
            int off = keying.indexOf("0", on);
            for (int i = on * dot; i < off * dot; i++) {
                double shape = Math.min(1, Math.min(i - on * dot, off * dot - i) / (double) edge);
                pcm[i] = (short) Math.round(10 * noise * (0.5 - 0.5 * Math.cos(Math.PI * shape))
                        * Math.sin(2 * Math.PI * offsetHz * i / RATE));
            }
            on = off;
        }
        signals.add(new Signal(Clock.nowMillis() + 500, pcm, 1));
    }

    /** What the app played on the output: mono, 48 kHz. */
    public short[] played() {
        synchronized (played) {
            byte[] bytes = played.toByteArray();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }

    void attach(Application app) {
        AudioManager manager = app.getSystemService(AudioManager.class);
        shadowOf(manager).addInputDevice(input, false);
        shadowOf(manager).addOutputDevice(output, false);
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (captures) {
                return captures.computeIfAbsent(record, Capture::new);
            }
        });
        ShadowAudioTrack.addAudioDataListener(this::written);
    }

    private void written(AudioTrack track, byte[] bytes, AudioFormat format) {
        AudioDeviceInfo device = track.getPreferredDevice();
        if (device == null || device.getId() != output.getId()) return;
        // The first channel of each 16-bit frame.
        synchronized (played) {
            for (int i = 0; i + 1 < bytes.length; i += 2 * format.getChannelCount()) played.write(bytes, i, 2);
        }
    }

    /** One recording of the input. */
    private final class Capture implements ShadowAudioRecord.AudioRecordSource {
        final AudioRecord record;
        final boolean radio;
        final Random random = new Random();
        long frames;
        long utcMinusMonotonic = Long.MIN_VALUE;

        Capture(AudioRecord record) {
            this.record = record;
            AudioDeviceInfo preferred = record.getPreferredDevice();
            radio = preferred == null || preferred.getId() == input.getId();
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            int channels = record.getChannelCount();
            int count = size / channels;
            try {
                while ((frames + count) * 1000 / RATE > SystemClock.elapsedRealtime()
                        && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The app maps a block's monotonic stamp to UTC by the two clocks' offset of the moment,
            // which moves when the looper's clock falls behind: the air follows it once it moved.
            long utcOffset = Clock.nowMillis() - SystemClock.elapsedRealtime();
            if (utcMinusMonotonic == Long.MIN_VALUE || Math.abs(utcOffset - utcMinusMonotonic) > 100) utcMinusMonotonic = utcOffset;
            for (int i = 0; i < count; i++) {
                double sample = random.nextGaussian() * noise;
                long frame = frames + i;
                for (Signal signal : radio ? signals : List.<Signal>of()) {
                    long k = frame - (signal.startUtc - utcMinusMonotonic) * RATE / 1000;
                    if (k >= 0 && k < signal.pcm.length) sample += signal.pcm[(int) k] * signal.gain;
                }
                short value = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
                for (int c = 0; c < channels; c++) data[offset + i * channels + c] = value;
            }
            frames += count;
            return count * channels;
        }
    }
}

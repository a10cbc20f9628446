/*
 * Serves two separate uses, chosen by which constructor runs and recorded in kind. Kind 0 wraps an
 * AudioRecord, a short sample buffer and the input device that capture must come from;
 * measureLevel reads from it for a time window and returns RMS, peak and clip counts. Kind 1
 * builds a vertical panel around a SeekBar, with labels and a description line that follow the
 * slider. The fields are typed Object and each method casts them for the kind it expects, so
 * measureLevel only works on kind 0. close() frees what the kind owns: it stops and releases the
 * recorder once, or closes the overlay.
 */
package unnamed;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.belleto.app.R;

import java.io.IOException;

public final class AudioLevelMeter implements AutoCloseable {
    /**
     * Holds the AudioRecord for kind 0 or the WatchAlertOverlay for kind 1; close() casts it
     * according to kind.
     */
    public final Object recorder;

    /**
     * Holds the PCM short[] for kind 0, sized from the byte buffer size, or the panel LinearLayout
     * for kind 1.
     */
    public final Object buffer;

    /** The slider kind's layout (the same view as buffer); null for the recorder kind. */
    public final Object layout;

    /**
     * Holds the AudioDeviceInfo that capture must be routed from for kind 0, or the SeekBar for
     * kind 1.
     */
    public final Object device;

    /**
     * Holds 0 for the recorder form and 1 for the slider form; it is set once per constructor.
     */
    public final int kind;

    /**
     * Holds the channel count for kind 0; for kind 1 it holds the slider's starting progress,
     * which is used to fill the first description.
     */
    public int channel;

    /**
     * Set by close() for kind 0 so that stop and release run only once; measureLevel refuses to
     * read once it is set.
     */
    public boolean closed;

    public AudioLevelMeter(Activity activity, DialogTheme dialogTheme, SeekBar seekBar) {
        this.kind = 1;
        this.device = seekBar;
        this.recorder = new WatchAlertOverlay(activity);
        this.channel = seekBar.getProgress();
        this.buffer = new LinearLayout(activity);
        this.layout = this.buffer;
        ((LinearLayout) this.buffer).setOrientation(LinearLayout.VERTICAL);
        ((View) this.buffer).addOnAttachStateChangeListener(
            new ViewAttachListener(0, this));
        seekBar.setId(R.id.automation_level);
        // Gives three slider positions, 0 to 2, which index the name and description arrays in
        // AutomationLevelListener; both arrays need at least three entries.
        seekBar.setMax(2);
        seekBar.setKeyProgressIncrement(1);
        // Converts 56 through the theme's toPixels and uses the result as the slider's minimum
        // height.
        int minHeight = dialogTheme.toPixels(56);
        int fg = dialogTheme.textColor;
        seekBar.setMinimumHeight(minHeight);
        int accent = dialogTheme.accentColor;
        seekBar.setThumbTintList(ColorStateList.valueOf(accent));
        seekBar.setProgressTintList(ColorStateList.valueOf(accent));
        ((ViewGroup) this.buffer).addView(seekBar);

        String[] automationNames = activity.getResources().getStringArray(R.array.automation_names);
        String[] automationDescriptions = activity.getResources().getStringArray(R.array.automation_descriptions);

        // Each label gets width 0 and weight 1, so all labels split the row equally.
        ViewGroup labelRow = new LinearLayout(activity);
        int gravity;
        for (int i10 = 0; i10 < automationNames.length; i10++) {
            TextView textView = new TextView(activity);
            textView.setText(automationNames[i10]);
            textView.setTextColor(fg);
            textView.setTextSize(16.0f);
            // These are View text-alignment constants: 5 is VIEW_START, 6 is VIEW_END and 4 is
            // CENTER. The first label lines up with the start of the slider, the third with its
            // end, and any others are centred.
            if (i10 == 0) {
                gravity = 5;
            } else if (i10 == 2) {
                gravity = 6;
            } else {
                gravity = 4;
            }
            textView.setTextAlignment(gravity);
            labelRow.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        ((LinearLayout) this.buffer).addView(labelRow);

        TextView descriptionView = new TextView(activity);
        descriptionView.setTextColor(fg);
        descriptionView.setTextSize(16.0f);
        ((LinearLayout) this.buffer).addView(descriptionView);

        AutomationLevelListener updateDescription = new AutomationLevelListener(descriptionView, automationDescriptions, seekBar, activity, automationNames);

        // Fills the description for the starting level before the listener is attached, because
        // the change listener only reports later moves.
        updateDescription.accept(this.channel);
        seekBar.setOnSeekBarChangeListener(new SeekBarModeListener(0, this, updateDescription));
    }

    /**
     * bufferSize is in bytes and each 16-bit sample takes two, so it is halved and kept at least
     * 1. For example, 3840 bytes gives 1920 shorts, and 0 or 1 byte gives a one-element buffer.
     */
    public AudioLevelMeter(AudioRecord audioRecord, int bufferSize, AudioDeviceInfo audioDeviceInfo, int channelCount) {
        this.kind = 0;
        this.channel = channelCount;
        this.recorder = audioRecord;
        int nShorts = bufferSize / 2;
        int actualSize = Math.max(1, nShorts);
        this.buffer = new short[actualSize];
        this.layout = null;
        this.device = audioDeviceInfo;
    }

    @Override
    public final void close() {
        switch (this.kind) {
            case 0:
                AudioRecord audioRecord = (AudioRecord) this.recorder;
                // A second close on the recorder form does nothing.
                if (!this.closed) {
                    this.closed = true;
                    // stop() can throw a RuntimeException, for example when recording never
                    // started; it is ignored so that release() in the finally block still runs.
                    try {
                        audioRecord.stop();
                    } catch (RuntimeException e) {
                        // ignored
                    } finally {
                        audioRecord.release();
                    }
                }
                break;
            // Any kind other than 0 closes the overlay on every call, with no closed guard.
            default:
                ((WatchAlertOverlay)this.recorder).close();
                return;
        }

    }

    /**
     * Reads until the window ends and accumulates per-sample statistics. On a closed meter, an
     * interrupt, a failed read or a routing mismatch, it reports through SpotClient.raiseIo and
     * then returns null; a wrong final routing throws IOException.
     */
    public SampleStats measureLevel(long duration) throws IOException {
        int channelCount = this.channel;
        AudioRecord audioRecord = (AudioRecord) this.recorder;
        AudioDeviceInfo audioDeviceInfo = (AudioDeviceInfo) this.device;
        short[] buffer = (short[]) this.buffer;

        if (!this.closed) {
            // Windows shorter than 50 ms are raised to 50 ms, so duration 0 still samples for 50
            // ms.
            long endTime = Clock.nowMillis() + Math.max(50L, duration);
            long sampleCount = 0L;
            long clipCount = 0L;
            int maxAbs = 0;
            long sumSq = 0L;
            String routedDeviceDescription = "(unknown)";
            // This sentinel means no routed device has been seen yet; if none is ever reported,
            // the final check compares the selected device's id against it.
            int routedDeviceId = Integer.MIN_VALUE;

            while (Clock.nowMillis() < endTime) {
                if (!Thread.currentThread().isInterrupted()) {
                    // Mode 1 is AudioRecord.READ_NON_BLOCKING, so the read can return 0 when no
                    // data is ready and the loop can still watch the clock.
                    int count = audioRecord.read(buffer, 0, buffer.length, 1);
                    if (count >= 0) {
                        if (count == 0) {
                            // Sleeps 5 ms when no data is ready so the loop does not spin until
                            // the deadline.
                            SystemClock.sleep(5L);
                        } else {
                            AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
                            if (routedDevice != null) {
                                routedDeviceId = routedDevice.getId();
                                routedDeviceDescription = AlignmentWindow.describe(routedDevice);
                            }

                            // For 2-channel capture, routing is checked on every chunk and must
                            // match the selected device right away; for other channel counts, only
                            // the last routed device is checked after the window ends.
                            if (channelCount == 2 && (routedDevice == null || routedDevice.getId() != audioDeviceInfo.getId())) {
                                SpotClient.raiseIo("MAIN audio is not routed from the selected USB input.");
                                return null;
                            }

                            // Only the first monoSampleCount entries returned here are measured.
                            int monoSampleCount = RadioUtil.compactFrames(buffer, channelCount, count);
                            int i3 = 0;
                            while (i3 < monoSampleCount) {
                                short sample = buffer[i3];
                                int abs = Math.abs(sample);
                                maxAbs = Math.max(maxAbs, abs);
                                // Samples at or above this magnitude count as clipped; the int
                                // from Math.abs keeps -32768 as 32768.
                                if (abs >= 32112) {
                                    clipCount++;
                                }
                                sampleCount++;
                                // The sum of squares is kept in a long: each square is at most
                                // 2^30, so the sum only overflows after billions of samples.
                                sumSq += (long) sample * (long) sample;
                                i3++;
                            }
                        }
                    } else {
                        SpotClient.raiseIo(RadioUtil.concatWithInt(count, "RX audio read failed: "));
                        return null;
                    }
                } else {
                    SpotClient.raiseIo("RX audio capture was interrupted.");
                    return null;
                }
            }

            if (routedDeviceId != audioDeviceInfo.getId()) {
                throw new IOException(CodeUtils.buildThree("RX audio routed to ", routedDeviceDescription, " instead of ").append(AlignmentWindow.describe(audioDeviceInfo)).append(".").toString());
            }
            // RMS and peak are scaled by 32768. A steady amplitude of 16384 gives RMS 0.5, and a
            // sample of -32768 gives peak 1.0. Zero samples gives RMS 0 instead of dividing by
            // zero.
            return new SampleStats(sampleCount, sampleCount == 0 ? 0.0 : Math.sqrt((double) sumSq / (double) sampleCount) / 32768.0, ((double) maxAbs) / 32768.0, clipCount);
        }

        SpotClient.raiseIo("RX level capture is closed.");
        return null;
    }

}

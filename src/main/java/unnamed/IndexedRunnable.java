package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.IOException;

/**
 * Kind 4 is the body of the SWR sweep carrier thread: it opens a stereo 48 kHz track on the
 * selected USB transmit device, ramps a 1500 Hz carrier up, keeps it going until the player asks
 * for a stop or the hard deadline passes, then ramps it down and waits for the ramp to play out.
 * The player's latches are always released, whatever happens, so its waits never hang.
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final SweepCarrierPlayer player;

    public IndexedRunnable(int kind, SweepCarrierPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void run() {
        SweepCarrierPlayer player = this.player;
        AudioTrack track = null;
        try {
            int minBuffer = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            int bufferBytes = SweepCarrierPlayer.minBufferBytes(minBuffer);
            if (bufferBytes <= 0) {
                throw new IOException("Sweep carrier audio buffer is unavailable.");
            }
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(48000)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build())
                    .setBufferSizeInBytes(bufferBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // The carrier must leave through the verified USB path, never the phone speaker.
            if (!track.setPreferredDevice(player.audioDevice)) {
                throw new IOException("Sweep carrier could not select the USB transmit audio device.");
            }
            track.play();
            long frames = player.writeSweepAudio(track, SweepCarrierPlayer.buildRampedSweep(true));
            if (frames <= 0L) {
                throw new IOException("Sweep carrier start ramp could not be written.");
            }
            player.carrierStatus = "Sweep carrier playing on " + player.audioDevice.getProductName() + ".";
            player.carrierVerified = true;
            player.startedLatch.countDown();

            short[] tone = SweepCarrierPlayer.buildCarrierTone();
            while (!player.stopRequested && player.beforeHardDeadline()) {
                long written = player.writeSweepAudio(track, tone);
                if (written <= 0L) {
                    break;
                }
                frames += written;
            }
            // The stop ramp is written even after a failed tone write, so the carrier fades out
            // instead of ending on a click.
            frames += player.writeSweepAudio(track, SweepCarrierPlayer.buildRampedSweep(false));
            player.drainPlayback(frames, track);
        } catch (IOException error) {
            player.failure = error;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            player.failure = new IOException("Sweep carrier was interrupted.", error);
        } catch (RuntimeException | LinkageError error) {
            player.failure = new IOException("Sweep carrier failed: " + error, error);
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (IllegalStateException ignored) {
                    // A track that never started cannot be stopped; it is released below.
                }
                track.release();
            }
            player.startedLatch.countDown();
            player.stoppedLatch.countDown();
        }
    }
}

package unnamed;

import android.media.ToneGenerator;
import android.os.Handler;

/**
 * The operating screen's alert sound (MainViewHolder.txAlert): a number of short beeps, such as
 * the three that mark a TX watchdog stop.
 */
public class AlertPlayer {
    /** Length of one beep and the gap after it. */
    public static final int BEEP_MS = 150;
    public static final int GAP_MS = 100;

    public final ToneGenerator tones;
    public final Handler handler;

    public AlertPlayer(ToneGenerator tones, Handler handler) {
        this.tones = tones;
        this.handler = handler;
    }

    /** Plays count beeps one after another; a count of 0 or less plays nothing. */
    public void play(int count) {
        for (int i = 0; i < count; i++) {
            handler.postDelayed(() -> tones.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS),
                    (long) i * (BEEP_MS + GAP_MS));
        }
    }
}

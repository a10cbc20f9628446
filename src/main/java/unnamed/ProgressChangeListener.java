package unnamed;

import android.widget.SeekBar;

import java.util.function.IntConsumer;

/**
 * Hands a seek bar's position to a consumer as it moves. Kind 1 follows every change, the
 * programmatic ones included, so a label bound to the bar stays in step with setProgress; kind 0
 * follows only the user's moves.
 */
public final class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final IntConsumer target;

    public ProgressChangeListener(int kind, IntConsumer target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (kind == 1 || fromUser) {
            target.accept(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // The final position is handed over once more, so a move that ended between two change
        // events is not lost.
        target.accept(bar.getProgress());
    }
}

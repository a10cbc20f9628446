package unnamed;

import android.util.Log;

import java.util.function.Consumer;

/** Forwards an error to the activity dispatcher as a failure task. */
public final class ErrorReporter implements Consumer {
    public final QsoSelector owner;
    public final long startTime;
    public final long endTime;
    public final long elapsed;
    public final PreparedQso callback;

    public ErrorReporter(QsoSelector owner, long startTime, long endTime, long elapsed, PreparedQso callback) {
        super();
        this.owner = owner;
        this.startTime = startTime;
        this.endTime = endTime;
        this.elapsed = elapsed;
        this.callback = callback;
    }

    /** Reports an internal failure that has no activity to go to, such as a bad buffer size. */
    public static void report(String message) {
        Log.w("BelleTo", String.valueOf(message));
    }

    @Override
    public void accept(Object throwable) {
    Throwable error = (Throwable)throwable;
    QsoSelector parent = this.owner;
    ReceiveHostAdapter owner = parent.operatorSession;
    WaveformFailureTask2 task =  new WaveformFailureTask2(
               parent, this.startTime, this.endTime, this.elapsed, this.callback, error);
      ((ActivityBinding) owner.activity.services.dispatcher).post(task);
    }
}

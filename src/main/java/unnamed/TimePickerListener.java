package unnamed;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The time picker of a timed job: the operator picks a UTC time of day, and the job is triggered
 * once the clock reaches it (DispatchRunnable4 kind 12 asks checkState on each run). checkState
 * gives 0 while no time is picked, 1 while the time is ahead, 2 once when it is reached (the job
 * is due) and 3 after that, so one pick triggers the job once.
 */
public final class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
    /** What runs when the picked time is reached. */
    public interface JobTrigger {
        void trigger();
    }

    public final JobTrigger jobScheduler;
    private long dueAtMillis = -1L;
    private boolean fired;

    public TimePickerListener(JobTrigger jobScheduler) {
        this.jobScheduler = jobScheduler;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        long now = Clocks.CLOCK.getAsLong();
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        due.setTimeInMillis(now);
        due.set(Calendar.HOUR_OF_DAY, hourOfDay);
        due.set(Calendar.MINUTE, minute);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // A time of day already past today is meant for tomorrow.
        if (due.getTimeInMillis() <= now) {
            due.add(Calendar.DAY_OF_MONTH, 1);
        }
        synchronized (this) {
            dueAtMillis = due.getTimeInMillis();
            fired = false;
        }
    }

    public synchronized int checkState(long now) {
        if (dueAtMillis < 0L) {
            return 0;
        }
        if (fired) {
            return 3;
        }
        if (now < dueAtMillis) {
            return 1;
        }
        fired = true;
        return 2;
    }
}

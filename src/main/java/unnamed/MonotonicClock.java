package unnamed;

public final class MonotonicClock {
    public boolean started;
    public long baseValue;
    public long baseTime;
    public long lastTime;

    public final synchronized long advance(long time, long value) {
        // Rebases on the first call or when time goes backwards. With base time 100 and value
        // 5000, time 130 gives 5030.
        if (!started || time < lastTime) {
            started = true;
            baseTime = time;
            baseValue = value;
        }
        lastTime = time;
        return baseValue + (time - baseTime);
    }
}

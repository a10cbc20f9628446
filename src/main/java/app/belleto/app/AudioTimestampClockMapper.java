package app.belleto.app;

/** Pure conversion from platform-stable microphone clocks to AppClock nanoseconds. */
final class AudioTimestampClockMapper {
    private AudioTimestampClockMapper() {
    }

    /**
     * Shifts app-clock now by the sample's offset from monotonic now, so both nows must be read at
     * the same moment.
     */
    static long toAppTimeNanos(long appClockNowMillis, long monotonicNowNanos,
                               long audioSampleTimeNanos) {
        return appClockNowMillis * 1_000_000L
                + (audioSampleTimeNanos - monotonicNowNanos);
    }
}

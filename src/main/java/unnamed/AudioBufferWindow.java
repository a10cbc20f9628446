package unnamed;

/** Splits a sample count into two chunks, each bounded by a limit converted at 48 000 samples per second. */
public final class AudioBufferWindow {
	public final long startFrame;
	public final long endFrame;
	public final int sampleCount;
	public final int packetCount;

	public AudioBufferWindow(int samples, int packets, long start, long end) {
		startFrame = start; endFrame = end; sampleCount = samples; packetCount = packets;
	}

	public static AudioBufferWindow compute(
			int count, long playedElapsedMs, long baseNs, long limitNs, long nowNs
	) {
		// This is the nanoseconds elapsed since baseNs, or zero when nowNs has not passed it.
		long late = nowNs <= baseNs ? 0L : nowNs - baseNs;
		if (late < 0L) late = Long.MAX_VALUE;      // overflowed difference saturates
		long start = Math.max(0L, playedElapsedMs);
		// Adds late to start, saturating at Long.MAX_VALUE instead of overflowing.
		start = start > Long.MAX_VALUE - late ? Long.MAX_VALUE : start + late;
		// This is the time remaining until limitNs, or zero once it has passed.
		long afterNow = limitNs <= nowNs ? 0L : limitNs - nowNs;
		if (afterNow < 0L) afterNow = Long.MAX_VALUE;
		// A non-positive count yields empty chunks but still reports start and afterNow.
		if (count <= 0) return new AudioBufferWindow(0, 0, start, afterNow);
		// The first chunk is bounded by start, the remainder by afterNow.
		final int firstCandidate = (int) Math.min((long) count, Math.min(start,
				((long) count * 1000L) / 48_000L + 1L) * 48_000L / 1000L);
		// With a count of 4800 and a start of 50, the first chunk is min(4800, 50 × 48) = 2400,
		// which leaves 2400 for this one.
		final int secondCandidate = (int) Math.min((long) (count - firstCandidate),
				Math.min(afterNow, ((long) (count - firstCandidate) * 1000L) / 48_000L + 1L) * 48_000L / 1000L);
		return new AudioBufferWindow(firstCandidate, secondCandidate, start, afterNow);
	}
}

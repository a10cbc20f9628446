/*
 * Immutable result of a USB receive-audio check: two rates, a capture count and a SampleStats,
 * which describe() turns into one US-locale line.
 */
package unnamed;

import java.util.Locale;

public final class AudioRxStats {
    public final int fromRate;
    public final int toRate;
    public final int captureCount;
    public final SampleStats stats;

    public AudioRxStats(int a, int b, int c, SampleStats stats) {
        this.fromRate = a;
        this.toRate = b;
        this.captureCount = c;
        this.stats = stats;
    }

    public final String describe() {
        // Plural suffix: a count of 1 prints "1 capture", while 0 or 2 print "captures".
        String s = this.captureCount == 1 ? "" : "s";
        Locale locale = Locale.US;
        Object o = this.fromRate;
        Object o2 = this.toRate;
        Object o3 = this.captureCount;
        Object o4 = s;
        SampleStats stats = this.stats;
        // A null stats throws NullPointerException here.
        Object[] args = new Object[]{o, o2, o3, o4, stats.fraction, stats.ratio, stats.lastSeen};
        return String.format(locale, "USB RX audio %d\u2192%d after %d capture%s (rms %.4f, peak %.4f, near-full-scale %d)", args);
    }
}

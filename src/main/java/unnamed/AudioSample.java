package unnamed;

public final class AudioSample {
   public final String label;
   public final long sampleCount;
   public final long headSamples;
   public final long bodySamples;
   public final long tailSamples;
   public final long middleSamples;
   public final long[] markers;
   public final TimelineStats source;
   public final double rms;
   public final double peak;
   public final short[] samples;
   // The samples and markers under the names the decoder reads them by.
   public final short[] pcm;
   public final long[] timestamps;
   // The counts under the names the receive log and capture summary read them by: copied is the
   // real audio (head), missing everything else (body), intentionalPad what lies past the covered
   // window (tail), gapMissing what is missing inside it (middle), covered the covered window.
   public final long copied;
   public final long missing;
   public final long intentionalPad;
   public final long gapMissing;
   public final long coveredSamples;
   public final long paddedSamples;
   public final long missingSamples;
   public final TimelineStats timing;
   public final String routed;

   public AudioSample(short[] samples, String label, long emitId, long viewport, long[] markers, TimelineStats stats) {
      super();
      this.samples = samples;
      this.label = label;
      this.sampleCount = samples.length;
      // Head is emitId clamped to 0..sampleCount and tail is what lies past the clamped viewport.
      // Middle is body minus tail, e.g. 1000 samples, emitId 200 and viewport 700 give head 200,
      // body 800, tail 300, middle 500.
      this.headSamples = Math.max(0L, Math.min(this.sampleCount, emitId));
      this.bodySamples = Math.max(0L, sampleCount - headSamples);
      this.tailSamples = Math.max(0L, sampleCount - Math.max(0L, Math.min(this.sampleCount, viewport)));
      this.middleSamples = Math.max(0L, this.bodySamples - this.tailSamples);
      // The caller's later changes to the array do not reach this copy.
      this.markers = (long[])markers.clone();
      this.pcm = samples;
      this.timestamps = this.markers;
      this.source = stats;
      this.copied = this.headSamples;
      this.missing = this.bodySamples;
      this.intentionalPad = this.tailSamples;
      this.gapMissing = this.middleSamples;
      this.coveredSamples = this.sampleCount - this.tailSamples;
      this.paddedSamples = this.tailSamples;
      this.missingSamples = this.bodySamples;
      this.timing = stats;
      this.routed = label;
      int maxMagnitude = 0;
      long energy = 0L;

      for(short sample : samples) {
         maxMagnitude = Math.max(maxMagnitude, Math.abs((int)sample));
         // Squares are summed as long, since each can reach 2^30 and an int sum would overflow.
         long value = sample;
         energy += value * value;
      }

      // Dividing by 32768 maps full scale to 1.0; empty input gives 0 for both rms and peak.
      this.rms = this.sampleCount == 0L ? 0.0 : Math.sqrt((double)energy / (double)this.sampleCount) / 32768.0;
      this.peak = (double)maxMagnitude / 32768.0;
   }
}

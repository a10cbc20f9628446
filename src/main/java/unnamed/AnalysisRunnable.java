/*
 * Runs one spectrum-analysis pass for a block of samples and hands the result to the UI. The run
 * computes a dB spectrum from the samples at the offset and colorizes it into pixels. It then
 * posts a RenderTask carrying the token, pixels, notify flag and source id to the view's main
 * handler. Shared state is the view's analyzing flag, guarded by view.lock and tied to
 * analysisToken.
 */
package unnamed;

public final class AnalysisRunnable implements Runnable {
  public final WaterfallView analyzer;
  public final short[] samples;
  public final int offset;
  public final boolean retry;
  public final long token;
  public final boolean notify;
  public final byte sourceId;

  public AnalysisRunnable(WaterfallView analyzer, short[] samples, int offset, boolean retry,
      long token, boolean notify, byte sourceId) {
    this.analyzer = analyzer;
    this.samples = samples;
    this.offset = offset;
    this.retry = retry;
    this.token = token;
    this.notify = notify;
    this.sourceId = sourceId;
  }

  @Override
  public void run() {
    final WaterfallView view = analyzer;
    final short[] s = samples;
    final int off = offset;
    final boolean rt = retry;
    final long tk = token;
    final boolean ntf = notify;
    final byte st = sourceId;
    try {
      double[] db = view.computeSpectrum(s, off);
      int[] px = view.colorizeSpectrum(db, rt, tk);
      // A null pixel array or a successful post ends the run here without touching the analyzing
      // flag; only a rejected post falls through.
      if (px == null || view.mainHandler.post(new RenderTask(view, tk, px, ntf, st))) return;
      // The token check stops a stale pass from clearing the flag that belongs to a newer analysis
      // started since this one was queued.
      synchronized (view.lock) { if (tk == view.analysisToken) view.analyzing = false; }
    } catch (RuntimeException | LinkageError t) {
      synchronized (view.lock) { if (tk == view.analysisToken) view.analyzing = false; }
      view.reportError("analysis or UI dispatch", t);
    }
  }
}

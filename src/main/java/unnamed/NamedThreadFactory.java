package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread factory naming each thread by purpose, with a low priority or daemon flag per kind. */
public final class NamedThreadFactory implements ThreadFactory {
  public final int kind;
  // Numbers the threads of the shared background pool (kind -1), the only kind with more than one.
  public final AtomicInteger threadCount = new AtomicInteger(0);

  public NamedThreadFactory(int kind) {
    this.kind = kind;
  }

  /** The shared background pool's factory: each thread gets its own number. */
  public NamedThreadFactory() {
    this(-1);
  }

  @Override
  public Thread newThread(Runnable r) {
    // kind chooses the name and settings; any other value outside -1 to 14 yields the terrain thread.
    // Threads of one kind share a name, except the numbered background pool threads.
    switch (kind) {
      case -1: {
        return new Thread(r, "belleto-background-" + threadCount.getAndIncrement());
      }
      case 0: {
        final Thread thread = new Thread(r, "audio-slot-finder");
        // Kinds that set a priority leave the daemon flag as inherited from the creating thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
      }
      case 1: {
        final Thread thread = new Thread(r, "diagnostic-log");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
      }
      case 2: {
        final Thread thread = new Thread(r, "ftx-decode");
        // Set explicitly so decode threads do not inherit a lower priority from their creator.
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
      }
      case 3: {
        final Thread thread = new Thread(r, "ftx-decode-deep");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
      }
      case 4: {
        final Thread thread = new Thread(r, "qso-waveform");
        // Daemon threads do not keep the process alive, and they keep the creator's priority.
        thread.setDaemon(true);
        return thread;
      }
      case 5: {
        final Thread thread = new Thread(r, "manual-tune");
        thread.setDaemon(true);
        return thread;
      }
      case 6: {
        final Thread thread = new Thread(r, "automatic-tune");
        thread.setDaemon(true);
        return thread;
      }
      case 7: {
        final Thread thread = new Thread(r, "belleto-map-tile-cache");
        thread.setDaemon(true);
        return thread;
      }
      case 8: {
        final Thread thread = new Thread(r, "belleto-map-coverage");
        thread.setDaemon(true);
        return thread;
      }
      case 9: {
        final Thread thread = new Thread(r, "belleto-nws-alerts");
        thread.setDaemon(true);
        return thread;
      }
      case 10: {
        final Thread thread = new Thread(r, "psk-reporter-upload");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
      }
      case 11: {
        final Thread thread = new Thread(r, "radio-state");
        thread.setDaemon(true);
        return thread;
      }
      case 12: {
        final Thread thread = new Thread(r, "belleto-space-weather");
        thread.setDaemon(true);
        return thread;
      }
      case 13: {
        final Thread thread = new Thread(r, "spots-map-viewport");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
      }
      case 14: {
        final Thread thread = new Thread(r, "swr-sweep");
        thread.setDaemon(true);
        return thread;
      }
      default: {
        final Thread thread = new Thread(r, "belleto-terrain");
        thread.setDaemon(true);
        return thread;
      }
    }
  }
}

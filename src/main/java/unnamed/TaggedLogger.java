/*
 * A lazily created, process-wide logger that forwards to android.util.Log and drops any call whose
 * priority is below level. Debug, info, warn and error use the thresholds 3, 4, 5 and 6, the same
 * values as Log's priority constants. The shared instance uses level 3, so every method logs.
 * tagFor builds a prefixed tag of bounded length.
 */
package unnamed;

import android.util.Log;

public final class TaggedLogger {
    public static volatile TaggedLogger instance;
    public static final Object lock = new Object();
    public final int level;

    public TaggedLogger(int i) {
        this.level = i;
    }

    public static TaggedLogger getInstance() {
        Object obj = lock;
        // Creation happens under the lock, so concurrent first calls all get the same instance.
        // The lock is taken on every call.
        synchronized (obj) {
            if (instance == null) {
                instance = new TaggedLogger(3);
            }
            return instance;
        }
    }

    /** Same as getInstance; the work runner calls it under this name. */
    public static TaggedLogger get() {
        return getInstance();
    }

    public final void debug(String str, String msg) {
        // For example, an instance with level 4 would skip debug but still log info.
        if (this.level <= 3) {
            Log.d(str, msg);
        }
    }

    public final void error(String str, String msg) {
        if (this.level <= 6) {
            Log.e(str, msg);
        }
    }

    public final void errorWithCause(String str, String msg, Throwable th) {
        if (this.level <= 6) {
            Log.e(str, msg, th);
        }
    }

    public final void info(String str, String msg) {
        if (this.level <= 4) {
            Log.i(str, msg);
        }
    }

    public final void warn(String str, String msg) {
        if (this.level <= 5) {
            Log.w(str, msg);
        }
    }

    /** Same as warn. */
    public final void warning(String str, String msg) {
        warn(str, msg);
    }

    public final void warnWithCause(String str, String msg, Exception e) {
        if (this.level <= 5) {
            Log.w(str, msg, e);
        }
    }

    public static String tagFor(String name) {
        // A null name throws NullPointerException here.
        int length = name.length();
        StringBuilder sb = new StringBuilder(23);
        sb.append("WM-");
        // The tag is "WM-" plus at most 20 characters, so at most 23 characters, which matches the
        // builder's capacity. A 25-character name keeps only its first 20 characters.
        if (length >= 20) {
            sb.append(name.substring(0, 20));
        } else {
            sb.append(name);
        }
        return sb.toString();
    }


}

/*
 * Continuation sink that resumes at most once, using a volatile decision field read and swapped
 * through Unsafe. A send that finds 0 sets the field to 2 and returns. One that finds 1 dispatches
 * through DispatchSink. Any other value fails with "Already resumed", so a second send after a 2
 * fails.
 */
package unnamed;

import sun.misc.Unsafe;

public final class ResumeOnceContinuation extends DispatchSink {
    public static final long decisionFieldOffset;
    private volatile int _decision$volatile;

    static {
        try {
            // The field offset is looked up once, so send can read and swap the decision directly.
            decisionFieldOffset = UnsafeHolder.unsafe.objectFieldOffset(
                    ResumeOnceContinuation.class.getDeclaredField("_decision$volatile"));
        } catch (Throwable thrown) {
            // A reflection failure is rethrown unchecked and stops class initialization.
            throw rethrow(thrown);
        }
    }

    public ResumeOnceContinuation(Dispatcher handler, Composable parentContext) {
        super(handler, parentContext);
    }

    @Override
    public final void postToThread(Object obj) {
        send(obj);
    }

    // Resumes the intercepted continuation when already suspended, otherwise records the result as ready.
    @Override
    public final void send(Object state) {
        Unsafe unsafe;
        long offset;
        do {
            unsafe = UnsafeHolder.unsafe;
            offset = decisionFieldOffset;
            int decision = unsafe.getIntVolatile(this, offset);
            if (decision != 0) {
                if (decision == 1) {
                    // Resumes through the intercepted handler, as DispatchSink.postToThread does.
                    super.postToThread(state);
                    return;
                }
                Checks.fail("Already resumed");
                return;
            }
        } while (!unsafe.compareAndSwapInt(this, offset, 0, 2));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

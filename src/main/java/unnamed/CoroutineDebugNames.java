/*
 * A static initializer builds a synthetic stack frame from the current frame. It also reads two
 * class names reflectively and falls back to a hard-coded name when a lookup throws.
 */
package unnamed;

public abstract class CoroutineDebugNames {
    public static final int DEFAULT_INDEX = 0;

    static {
        final Throwable exception = new Exception();
        String baseNameOfThis = TextUtils2.class.getSimpleName();
        StackTraceElement firstNextFrame = exception.getStackTrace()[0];
        // The frame copies the file and line of index 0 of a fresh exception's stack trace, the
        // frame running this initializer.
        new StackTraceElement("_COROUTINE.".concat(baseNameOfThis), "_", firstNextFrame.getFileName(), firstNextFrame.getLineNumber());
        Object coroutineImplName;
        try {
            coroutineImplName = BaseContinuation.class.getCanonicalName();
        } catch (Throwable error) {
            // A thrown lookup is wrapped in Failure, so the check below picks the literal fallback
            // name instead.
            coroutineImplName = new Failure(error);
        }
        final String coroutineImplClass = (String) (coroutineImplName instanceof Failure
                ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl"
                : coroutineImplName);
        Object stackTraceRecoveryName;
        try {
            stackTraceRecoveryName = CoroutineDebugNames.class.getCanonicalName();
        } catch (Throwable error) {
            stackTraceRecoveryName = new Failure(error);
        }
        final String stackTraceRecoveryClass = (String) (stackTraceRecoveryName instanceof Failure
                ? "kotlinx.coroutines.internal.StackTraceRecoveryKt"
                : stackTraceRecoveryName);
    }
}

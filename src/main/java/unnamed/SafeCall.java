package unnamed;

import java.util.function.BooleanSupplier;

/**
 * Runs a yes/no check without letting it throw: the answer comes back with an empty label, and a
 * RuntimeException or LinkageError becomes a false answer labelled with the failure, for the
 * caller to log.
 */
public final class SafeCall {
    private SafeCall() {
    }

    public static FlaggedValue run(BooleanSupplier check) {
        try {
            return new FlaggedValue("", check.getAsBoolean());
        } catch (RuntimeException | LinkageError e) {
            return new FlaggedValue(CodeUtils.appendThrowable("Check failed: ", e), false);
        }
    }
}

/*
 * A SupervisedJob whose canHandle declines every throwable by returning false.
 */
package unnamed;

public final class NoOpErrorHandler extends SupervisedJob {
    public NoOpErrorHandler(BoolBase booleanBase) {
        super(booleanBase);
    }

    @Override
    public final boolean canHandle(Throwable th) {
        return false;
    }
}

/*
 * A Result marker whose instances all compare equal, hash by class name and print as Retry.
 */
package unnamed;

public final class RetryAction extends Result {
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return RetryAction.class.getName().hashCode();
    }

    @Override
    public String toString() {
        return "Retry";
    }
}

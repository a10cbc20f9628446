/*
 * Wraps a Throwable as a serializable value whose equality and hash follow the wrapped exception.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Failure) {
            Throwable other = ((Failure) o).exception;
            // Objects.equals makes two Failures holding null equal; otherwise it uses the
            // Throwable's equals, which is identity unless a subclass overrides it.
            if (java.util.Objects.equals(this.exception, other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + exception + ")";
    }
}

/*
 * Serializable, mutable boolean holder whose string form is the bare value.
 */
package unnamed;

import java.io.Serializable;

public final class BooleanValue implements Serializable {
    public boolean value;

    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}

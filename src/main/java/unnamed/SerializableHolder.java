/*
 * Serializable subclass of Base adding no state or behaviour.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableHolder extends Base implements Serializable {
}

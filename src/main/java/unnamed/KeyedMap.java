/*
 * Record pairing a String key with a raw Map of attributes.
 */
package unnamed;

import java.util.Map;

public record KeyedMap(
        String key,
        Map attributes) {
}

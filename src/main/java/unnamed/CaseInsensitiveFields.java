/*
 * Wraps a read-only copy of named field values, with a lookup that never returns null.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CaseInsensitiveFields {
    public final Map values;
    /** The same map; ADIF writers read it under this name. */
    public final Map fields;

    public CaseInsensitiveFields(LinkedHashMap values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap(values));
        this.fields = this.values;
    }

    public final String getValueIgnoreCase(String fieldName) {

        // The name is trimmed and uppercased with Locale.US, so " call " reads key CALL; keys
        // stored in other case are not found, and a null name or missing key gives "".
        String key = fieldName == null ? "" : fieldName.trim().toUpperCase(Locale.US);

        String value = (String) values.get(key);

        return value == null ? "" : value;
    }
}

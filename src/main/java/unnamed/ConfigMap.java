package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigMap {
  public final Map values;

  public ConfigMap(LinkedHashMap values) {
    // An order-preserving copy, so later changes to the caller's map are not seen.
    this.values = Collections.unmodifiableMap(new LinkedHashMap(values));
  }

  public final String get(String key) {
    // Missing keys yield an empty string.
    String value = (String)this.values.getOrDefault(key, "");
    return value;
  }

  /** The same lookup under the name the ADIF field readers use, such as value("CALL"). */
  public final String value(String key) {
    return get(key);
  }
}

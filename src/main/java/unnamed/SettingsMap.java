/*
 * Read-only copy of settings looked up by trimmed, US-uppercased key, with a missing key read as
 * the empty string.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SettingsMap {
    public final Map values;

    public SettingsMap(LinkedHashMap values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap(values));
    }

    public final String getLogId() {
        String value = get("APP_QRZLOG_LOGID");
        // A value that fails isDigits gives the empty string.
        return QrzAdifUtil.isDigits(value) ? value : "";
    }

    public final String get(String key) {
        BigInteger maxId = QrzAdifUtil.VALID_DXCC_CODES;
        // Only the lookup key is normalized: " app_qrzlog_logid " finds APP_QRZLOG_LOGID, so
        // stored keys must already be uppercase.
        String value = (String) values.get(key.trim().toUpperCase(Locale.US));
        return value == null ? "" : value;
    }
}

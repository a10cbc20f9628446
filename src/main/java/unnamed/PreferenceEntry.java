/*
 * Value pair of a preference key and a Long, compared by both fields.
 */
package unnamed;

public final class PreferenceEntry {
    public final String key;
    public final Long value;

    public PreferenceEntry(String key, Long value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        // key and value must be non-null, because equals and hashCode call methods on them
        // directly.
        if (this != obj) {
            if (obj instanceof PreferenceEntry) {
                PreferenceEntry other = (PreferenceEntry) obj;
                if (this.key.equals(other.key) && this.value.equals(other.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the key's hash plus the value's hash.
        int hashCode = this.key.hashCode();
        hashCode = (31 * hashCode) + this.value.hashCode();
        return hashCode;
    }

    @Override
    public final String toString() {
        // For key k and value 5 this prints Preference(key=k, value=5).
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Preference(key=");
        stringBuilder.append(this.key);
        stringBuilder.append(", value=");
        stringBuilder.append(this.value);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}

/*
 * Immutable string pair; construction fails on a null value, while the key may be null.
 */
package unnamed;

public final class NamePair {
    public final String key;
    public final String value;

    public NamePair(String key, String value) {
        value.getClass();
        this.key = key;
        this.value = value;
    }
}

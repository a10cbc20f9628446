/*
 * Immutable name and value; the name must be non-null, and the value may be null.
 */
package unnamed;

public final class NameValuePair {

    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {

        name.getClass();
        this.name = name;
        this.value = value;
    }
}

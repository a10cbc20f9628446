package unnamed;

/**
 * Hash steps for generated equals/hashCode pairs: each step adds one field's hash to the running
 * value and multiplies by the prime for the next field.
 */
public final class HashCodes {
    private HashCodes() {
    }

    public static int mixBoolean(int accumulated, int prime, boolean value) {
        return (accumulated + Boolean.hashCode(value)) * prime;
    }
}

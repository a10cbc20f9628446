package unnamed;

/**
 * Base of the small value classes, with the helpers their hashCode and text methods share.
 */
public abstract class BaseRecord {

    /** One step of a hashCode: adds the long's hash to the running result, then multiplies. */
    public static int hashCombine(long value, int result, int multiplier) {
        return (Long.hashCode(value) + result) * multiplier;
    }

    public static int f(long value, int result, int multiplier) {
        return hashCombine(value, result, multiplier);
    }

    /** Appends the value and the suffix to the builder and returns the text. */
    public static String appendLong(StringBuilder builder, long value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /** The prefix followed by the number, e.g. 2 and "G" give "G2". */
    public static String concatWithInt(int value, String prefix) {
        return prefix + value;
    }
}

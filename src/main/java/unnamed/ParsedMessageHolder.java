package unnamed;

/**
 * Holds one parsed RadioOperatingController result, which starts as null.
 */
public final class ParsedMessageHolder {
    public RadioOperatingController parsed;
}

package unnamed;

/**
 * Tells when a CAT reply to a batch of queries is complete: by the semicolon-terminated entries
 * that start with the queried prefixes. Kind 1 waits for an entry for every prefix; any other
 * kind is satisfied by the first one.
 */
public final class TerminatorMatcher implements StringMatcher {
    public final String[] terminators;
    public final int kind;

    public TerminatorMatcher(String[] terminators, int kind) {
        this.terminators = terminators;
        this.kind = kind;
    }

    @Override
    public boolean matches(String value) {
        if (kind == 1) {
            return UsbCatPort.hasAllPrefixes(value, terminators);
        }
        for (String terminator : terminators) {
            if (UsbCatPort.hasAllPrefixes(value, terminator)) {
                return true;
            }
        }
        return false;
    }
}

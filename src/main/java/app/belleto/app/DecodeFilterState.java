package app.belleto.app;

/**
 * Holds the operator-selected decode filter. A single selection is shared by
 * all operating modes; a null selection falls back to ALL.
 */
final class DecodeFilterState {
    private OperatingDisplayPolicy.DecodeFilter selected =
            OperatingDisplayPolicy.DecodeFilter.ALL;

    /**
     * The mode argument is never read, so every mode, including null, gets the same selection.
     */
    OperatingDisplayPolicy.DecodeFilter selected(OperatingMode mode) {
        return selected;
    }

    void select(OperatingMode mode, OperatingDisplayPolicy.DecodeFilter requested) {
        selected = requested == null
                ? OperatingDisplayPolicy.DecodeFilter.ALL
                : requested;
    }
}

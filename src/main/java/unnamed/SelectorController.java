package unnamed;

/**
 * Text helpers of the manual-QSO time fields.
 */
public final class SelectorController {
    private SelectorController() {
    }

    /**
     * The field's text trimmed, or "-" when it is null or blank, so an empty field still fills
     * its place in the UTC summary.
     */
    public static String orDash(String value) {
        if (value == null) {
            return "-";
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? "-" : trimmed;
    }
}

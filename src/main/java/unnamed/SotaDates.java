package unnamed;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Dates of the SOTA summit list: the validity columns are written day first ("31/12/2099").
 * Summits are stored and searched by UTC epoch day.
 */
public final class SotaDates {
    public static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US);

    private SotaDates() {
    }

    /** The epoch day of a list date, or fallback when the text is blank or not a date. */
    public static long epochDay(String text, long fallback) {
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        try {
            return LocalDate.parse(text.trim(), DAY_FORMATTER).toEpochDay();
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }
}

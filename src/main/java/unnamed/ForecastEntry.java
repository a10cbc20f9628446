package unnamed;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * One day of the NOAA three-day space weather forecast: the day (yyyy-MM-dd), the expected
 * geomagnetic storm level G (0 to 5), and the probabilities in percent of R1-R2 radio blackouts,
 * R3-R5 blackouts and an S1 or greater radiation storm. A value that was missing or out of range
 * is -1. The outlook view reads the same values as gLevel, r12Level, r35Level and s1Level.
 */
public final class ForecastEntry {
    public final String date;
    public final int g;
    public final int rMinor;
    public final int rMajor;
    public final int s;
    public final int gLevel;
    public final int r12Level;
    public final int r35Level;
    public final int s1Level;
    /** The short day name of date ("Mon"), or date itself when it does not parse. */
    public final String label;

    public ForecastEntry(String date, int g, int rMinor, int rMajor, int s) {
        this.date = date;
        this.g = g;
        this.rMinor = rMinor;
        this.rMajor = rMajor;
        this.s = s;
        this.gLevel = g;
        this.r12Level = rMinor;
        this.r35Level = rMajor;
        this.s1Level = s;
        String dayName;
        try {
            dayName = LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEE", Locale.US));
        } catch (DateTimeParseException e) {
            dayName = date;
        }
        this.label = dayName;
    }
}

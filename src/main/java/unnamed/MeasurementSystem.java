/*
 * Chooses imperial or metric units for the device's format locale and renders numbers, lengths and
 * distances in them. detectDefault first asks Android's ICU locale data by reflection on API 28
 * and later. If that gives no answer, it falls back to the locale's region, filling in a missing
 * region from likely subtags or a guess from the language, and checks it against a fixed region
 * set. current repeats this detection on every call, and the format methods use the same format
 * locale with grouping and a fixed number of decimals.
 */
package unnamed;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;

/** Selects display units from the device region when the runtime API is available. */
public enum MeasurementSystem implements DistanceFormatter {
    IMPERIAL,
    METRIC;

    public static final Set<String> IMPERIAL_COUNTRIES =
            Set.of("GB", "LR", "MM", "US");

    public static MeasurementSystem detectDefault() {
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        if (locale == null) locale = Locale.ROOT;
        MeasurementSystem system = null;
        try {
            // SDK_INT is read by reflection, so off Android the lookup throws and falls through to
            // the region path with system still null.
            int sdkInt = Class.forName("android.os.Build$VERSION")
                    .getField("SDK_INT").getInt(null);
            if (sdkInt >= 28) {
                Class<?> ULocale = Class.forName("android.icu.util.ULocale");
                Object uLocale = ULocale.getMethod("forLocale", Locale.class).invoke(null, locale);
                Object measurement = Class.forName("android.icu.util.LocaleData")
                        .getMethod("getMeasurementSystem", ULocale).invoke(null, uLocale);
                Class<?> measurementClass = Class.forName("android.icu.util.LocaleData$MeasurementSystem");
                Object us = measurementClass.getField("US").get(null);
                Object uk = measurementClass.getField("UK").get(null);
                // Only ICU's US and UK measurement systems count as imperial; any other value
                // means metric.
                system = measurement.equals(us) || measurement.equals(uk) ? IMPERIAL : METRIC;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // fall back to the region lookup below
        }
        if (system != null) return system;

        String region = locale.getCountry();
        if (region.isEmpty()) {
            try {
                Class<?> ULocale = Class.forName("android.icu.util.ULocale");
                Object uLocale = ULocale.getMethod("forLocale", Locale.class).invoke(null, locale);
                // addLikelySubtags infers a region for a bare language, so a locale that names
                // only a language still gets a country to check.
                Object likely = ULocale.getMethod("addLikelySubtags", ULocale).invoke(null, uLocale);
                region = (String) ULocale.getMethod("getCountry").invoke(likely);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // guess a region from the language alone
                region = switch (locale.getLanguage()) {
                    // Example: a locale with language "en" and no country, where ICU is
                    // unavailable, becomes "US" and so yields IMPERIAL; any language not listed
                    // gives an empty region and therefore METRIC.
                    case "en" -> "US";
                    case "es" -> "ES";
                    case "ar" -> "EG";
                    case "pt" -> "BR";
                    case "zh" -> "CN";
                    default -> "";
                };
            }
        }
        // Upper-casing lets a lower-case region such as "us" match the set.
        return IMPERIAL_COUNTRIES.contains(region.toUpperCase(Locale.ROOT)) ? IMPERIAL : METRIC;
    }

    /**
     * The units in force now. The device's format locale can change while the app runs, so it is
     * read again at each call rather than kept.
     */
    public static MeasurementSystem current() {
        return detectDefault();
    }

    public static String formatNumber(double value, int fractionDigits) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault(Locale.Category.FORMAT));
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        format.setGroupingUsed(true);
        return format.format(value);
    }

    /**
     * Both values arrive already converted by the caller; this only picks one, rounds it to whole
     * units and appends the unit.
     */
    public final String formatLength(int meters, int feet) {
        return this == METRIC
                ? formatNumber(meters, 0) + " m"
                : formatNumber(feet, 0) + " ft";
    }

    /** The distance in these units, for the panels that take any DistanceFormatter. */
    @Override
    public final String format(double kilometres) {
        return formatDistance(kilometres);
    }

    public final String formatDistance(double kilometers) {
        // 1.609344 km is one mile, so 16.09344 km gives 10 and formats as "10 mi"; metric passes
        // kilometres through unchanged, so 12.6 becomes "13 km" after rounding to zero decimals.
        double value = this == METRIC ? kilometers : kilometers / 1.609344;
        return formatNumber(value, 0) + " "
                + (this == METRIC ? "km" : "mi");
    }
}

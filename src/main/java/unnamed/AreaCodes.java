package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Name tables for placing logged QSOs on the area map. Keys are normalized (see normalize) names
 * and codes; values are the two-letter codes: US states (with DC and the territories), Canadian
 * provinces and territories, and countries by their ISO 3166 code.
 */
public final class AreaCodes {
    private static final String[] STATES = {
            "AL", "ALABAMA", "AK", "ALASKA", "AZ", "ARIZONA", "AR", "ARKANSAS", "CA", "CALIFORNIA",
            "CO", "COLORADO", "CT", "CONNECTICUT", "DE", "DELAWARE", "DC", "DISTRICT OF COLUMBIA",
            "FL", "FLORIDA", "GA", "GEORGIA", "HI", "HAWAII", "ID", "IDAHO", "IL", "ILLINOIS",
            "IN", "INDIANA", "IA", "IOWA", "KS", "KANSAS", "KY", "KENTUCKY", "LA", "LOUISIANA",
            "ME", "MAINE", "MD", "MARYLAND", "MA", "MASSACHUSETTS", "MI", "MICHIGAN", "MN", "MINNESOTA",
            "MS", "MISSISSIPPI", "MO", "MISSOURI", "MT", "MONTANA", "NE", "NEBRASKA", "NV", "NEVADA",
            "NH", "NEW HAMPSHIRE", "NJ", "NEW JERSEY", "NM", "NEW MEXICO", "NY", "NEW YORK",
            "NC", "NORTH CAROLINA", "ND", "NORTH DAKOTA", "OH", "OHIO", "OK", "OKLAHOMA", "OR", "OREGON",
            "PA", "PENNSYLVANIA", "RI", "RHODE ISLAND", "SC", "SOUTH CAROLINA", "SD", "SOUTH DAKOTA",
            "TN", "TENNESSEE", "TX", "TEXAS", "UT", "UTAH", "VT", "VERMONT", "VA", "VIRGINIA",
            "WA", "WASHINGTON", "WV", "WEST VIRGINIA", "WI", "WISCONSIN", "WY", "WYOMING",
            "PR", "PUERTO RICO", "GU", "GUAM", "VI", "VIRGIN ISLANDS", "AS", "AMERICAN SAMOA",
            "MP", "NORTHERN MARIANA ISLANDS",
    };

    private static final String[] PROVINCES = {
            "AB", "ALBERTA", "BC", "BRITISH COLUMBIA", "MB", "MANITOBA", "NB", "NEW BRUNSWICK",
            "NL", "NEWFOUNDLAND AND LABRADOR", "NS", "NOVA SCOTIA", "NT", "NORTHWEST TERRITORIES",
            "NU", "NUNAVUT", "ON", "ONTARIO", "PE", "PRINCE EDWARD ISLAND", "QC", "QUEBEC",
            "SK", "SASKATCHEWAN", "YT", "YUKON",
    };

    /** Normalized state name or code to the state's two-letter code. */
    public static final Map stateCodes = pairs(STATES);
    /** Normalized province name or code to the province's two-letter code. */
    public static final Map provinceCodes = pairs(PROVINCES);
    /** Normalized English country name or ISO code to the ISO 3166 two-letter code. */
    public static final Map countryCodes = countries();

    private AreaCodes() {
    }

    /** Trimmed, upper-cased, with runs of white space made one space; null gives "". */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
    }

    private static Map pairs(String[] codeThenName) {
        HashMap<String, String> map = new HashMap<>();
        for (int index = 0; index < codeThenName.length; index += 2) {
            String code = codeThenName[index];
            map.put(code, code);
            map.put(codeThenName[index + 1], code);
        }
        return Collections.unmodifiableMap(map);
    }

    private static Map countries() {
        HashMap<String, String> map = new HashMap<>();
        for (String code : Locale.getISOCountries()) {
            map.put(code, code);
            map.put(normalize(new Locale("", code).getDisplayCountry(Locale.ENGLISH)), code);
        }
        return Collections.unmodifiableMap(map);
    }
}

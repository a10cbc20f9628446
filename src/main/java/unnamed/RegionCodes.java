/*
 * Builds three read-only lookup maps once at class load. Each map's value is a two-letter code.
 * Keys are trimmed upper-case names, and for states and provinces the codes themselves are keys
 * too. Input therefore matches only after going through normalize or an equivalent upper-casing.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Lookup tables from country, US state and Canadian province names or codes to their codes. */
public abstract class RegionCodes {

    public static final Map<String, String> COUNTRY_CODES =
            Collections.unmodifiableMap(createCountryCodes());
    public static final Map<String, String> STATE_CODES =
            Collections.unmodifiableMap(createStateCodes());
    public static final Map<String, String> PROVINCE_CODES =
            Collections.unmodifiableMap(createProvinceCodes());

    /**
     * The country map uses only English country names as keys, never the ISO codes themselves.
     */
    private static Map<String, String> createCountryCodes() {
        Map<String, String> codes = new LinkedHashMap<>();
        for (String countryCode : Locale.getISOCountries()) {
            Locale countryLocale = new Locale.Builder().setRegion(countryCode).build();
            // If two codes share a display name, the later code overwrites the earlier one.
            codes.put(normalize(countryLocale.getDisplayCountry(Locale.ENGLISH)), countryCode);
        }
        // Puts CANADA into the map directly, whatever name the locale data supplies.
        codes.put("CANADA", "CA");
        return codes;
    }

    private static Map<String, String> createStateCodes() {
        Map<String, String> codes = new LinkedHashMap<>();
        String source = "AL=ALABAMA;AK=ALASKA;AZ=ARIZONA;AR=ARKANSAS;CA=CALIFORNIA;"
                + "CO=COLORADO;CT=CONNECTICUT;DE=DELAWARE;DC=DISTRICT OF COLUMBIA;"
                + "FL=FLORIDA;GA=GEORGIA;HI=HAWAII;ID=IDAHO;IL=ILLINOIS;IN=INDIANA;"
                + "IA=IOWA;KS=KANSAS;KY=KENTUCKY;LA=LOUISIANA;ME=MAINE;MD=MARYLAND;"
                + "MA=MASSACHUSETTS;MI=MICHIGAN;MN=MINNESOTA;MS=MISSISSIPPI;MO=MISSOURI;"
                + "MT=MONTANA;NE=NEBRASKA;NV=NEVADA;NH=NEW HAMPSHIRE;NJ=NEW JERSEY;"
                + "NM=NEW MEXICO;NY=NEW YORK;NC=NORTH CAROLINA;ND=NORTH DAKOTA;"
                + "OH=OHIO;OK=OKLAHOMA;OR=OREGON;PA=PENNSYLVANIA;PR=PUERTO RICO;"
                + "RI=RHODE ISLAND;SC=SOUTH CAROLINA;SD=SOUTH DAKOTA;TN=TENNESSEE;"
                + "TX=TEXAS;UT=UTAH;VT=VERMONT;VA=VIRGINIA;WA=WASHINGTON;"
                + "WV=WEST VIRGINIA;WI=WISCONSIN;WY=WYOMING";
        // Each entry splits at its first '=', and both the code and the name map to the code, so
        // "NY=NEW YORK" yields NY→NY and NEW YORK→NY. CA here means California; Canada lives only
        // in the country map.
        for (String entry : source.split(";")) {
            String[] parts = entry.split("=", 2);
            codes.put(parts[0], parts[0]);
            codes.put(parts[1], parts[0]);
        }
        return codes;
    }

    private static Map<String, String> createProvinceCodes() {
        Map<String, String> codes = new LinkedHashMap<>();
        String source = "NL=NEWFOUNDLAND AND LABRADOR;PE=PRINCE EDWARD ISLAND;"
                + "NS=NOVA SCOTIA;NB=NEW BRUNSWICK;QC=QUEBEC;ON=ONTARIO;"
                + "MB=MANITOBA;SK=SASKATCHEWAN;AB=ALBERTA;BC=BRITISH COLUMBIA;"
                + "YT=YUKON;NT=NORTHWEST TERRITORIES;NU=NUNAVUT";
        for (String entry : source.split(";")) {
            String[] parts = entry.split("=", 2);
            codes.put(parts[0], parts[0]);
            codes.put(parts[1], parts[0]);
        }
        // Two extra abbreviations that resolve to QC and NL.
        codes.put("PQ", "QC");
        codes.put("NF", "NL");
        return codes;
    }

    public static String normalize(String value) {
        // Null becomes the empty string. Locale.US keeps upper-casing independent of the device
        // locale; under a Turkish default locale, for example, 'i' would not map to 'I'.
        if (value == null) { return ""; }
        return value.trim().toUpperCase(Locale.US);
    }

}

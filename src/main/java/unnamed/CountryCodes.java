/*
 * Builds, once at class load, a read-only map from normalized English country names to ISO region
 * codes. putIfAbsent keeps the first code found for a name, and the two later puts force US and CA
 * for their names.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class CountryCodes {
    public static final Map countryCodes;

    static {
        LinkedHashMap result = new LinkedHashMap<>();
        for (String code : Locale.getISOCountries()) result.putIfAbsent(Geography.normalize(new java.util.Locale.Builder().setRegion(code).build().getDisplayCountry(Locale.ENGLISH)), code);
        result.put("UNITED STATES", "US"); result.put("CANADA", "CA");
        countryCodes = Collections.unmodifiableMap(result);

    }
}

/*
 * Canonicalizes a POTA location code: it is uppercased, underscores and spaces become single
 * dashes, and only 1–6 alphanumerics plus an optional dash and 1–8 more are accepted; anything
 * else gives "".
 */
package app.belleto.app;

import java.util.Locale;

/** Normalizes a POTA location code such as US-CA. */
final class PotaLocation {
	private PotaLocation() {}

	static String normalize(String raw) {
		if (raw == null) return "";
		String value = raw.trim().toUpperCase(Locale.US).replace('_', '-').replace(' ', '-');
		while (value.contains("--")) value = value.replace("--", "-");
		return value.matches("[A-Z0-9]{1,6}(-[A-Z0-9]{1,8})?") ? value : "";
	}

	static String adifSubdivision(String raw) {
		String value = normalize(raw);
		int dash = value.indexOf('-');
		// Example: " us_ca " normalizes to "US-CA" and returns "CA"; without a dash the whole code
		// is returned, and invalid input gives "".
		return dash >= 0 && dash + 1 < value.length() ? value.substring(dash + 1) : value;
	}
}

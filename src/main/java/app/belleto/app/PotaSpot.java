/*
 * Immutable POTA spot whose text fields are trimmed and uppercased on construction, with its
 * location passed through PotaLocation. From these fields its methods derive whether it is live,
 * whether it announces QRT, whether it fits a band and mode, its frequency in Hz from MHz, kHz or
 * Hz text, the base callsign, and a one-line summary.
 */
package app.belleto.app;

import java.util.Locale;

/** A POTA activation spot. */
final class PotaSpot {
	final String activator;
	final String frequency;
	final String mode;
	final String reference;
	final String parkName;
	final String comments;
	final String location;
	final long spotTimeMillis;
	/**
	 * Zero or less means no expiry is given, and activeAt falls back to the 30-minute window.
	 */
	final int expireSeconds;

	PotaSpot(String activator, String frequency, String mode, String reference,
			String parkName, String comments, long spotTimeMillis, int expireSeconds) {
		this(activator, frequency, mode, reference, parkName, comments,
				spotTimeMillis, expireSeconds, "");
	}

	PotaSpot(String activator, String frequency, String mode, String reference,
			String parkName, String comments, long spotTimeMillis, int expireSeconds,
			String location) {
		this.activator = clean(activator);
		this.frequency = clean(frequency);
		this.mode = clean(mode);
		this.reference = clean(reference);
		this.parkName = clean(parkName);
		this.comments = clean(comments);
		this.location = PotaLocation.normalize(location);
		this.spotTimeMillis = spotTimeMillis;
		this.expireSeconds = expireSeconds;
	}

	boolean activeAt(long now) {
		// A spot with no activator, or one announcing QRT, is never active.
		if (activator.isEmpty() || isQrt()) return false;
		if (expireSeconds > 0 && spotTimeMillis > 0)
			return now <= spotTimeMillis + (long) expireSeconds * 1000L;
		// An unknown spot time counts as active; otherwise the spot lasts 30 minutes, that is
		// 1,800,000 ms.
		return spotTimeMillis <= 0 || now - spotTimeMillis <= 30L * 60L * 1000L;
	}

	boolean isQrt() {
		String normalized = comments.toUpperCase(Locale.US);
		// Matches "QRT" alone or QRT next to a space or a period, for example "GOING QRT" or "QRT
		// NOW".
		return normalized.equals("QRT") || normalized.contains(" QRT")
				|| normalized.contains("QRT ") || normalized.contains("QRT.");
	}

	boolean matches(RadioBand band, DigitalMode selectedMode) {
		// The mode must equal the selected label exactly, and both band bounds are inclusive.
		if (band == null || selectedMode == null || !mode.equals(selectedMode.label))
			return false;
		long hz = frequencyHz();
		return hz >= band.lowerHz && hz <= band.upperHz;
	}

	long frequencyHz() {
		if (frequency.isEmpty()) return 0L;
		try {
			// Commas are removed first, so "14,074.0" parses as 14074.0.
			double value = Double.parseDouble(frequency.replace(",", ""));
			if (!Double.isFinite(value) || value <= 0.0) return 0L;
			// Units are inferred from the size: "14.074" is MHz and "14074" is kHz, both giving
			// 14,074,000 Hz; values of 1,000,000 or more are taken as Hz.
			if (value < 1_000.0) value *= 1_000_000.0;
			else if (value < 1_000_000.0) value *= 1_000.0;
			return Math.round(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/** Picks the longest callsign-like part, ignoring portable suffixes such as /P. */
	String baseCallsign() {
		String best = "";
		for (String part : activator.split("/")) {
			// Skips portable suffixes and parts lacking both a letter and a digit; for a
			// 3-character prefix, a 5-character call and "P", the 5-character part wins, and if no
			// part qualifies the full activator is returned.
			if (isPortableSuffix(part) || !containsLetterAndDigit(part)) continue;
			if (part.length() > best.length()) best = part;
		}
		return best.isEmpty() ? activator : best;
	}

	String summary() {
		StringBuilder sb = new StringBuilder();
		if (!reference.isEmpty()) sb.append(reference);
		if (!parkName.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(parkName);
		// Builds "REFERENCE PARK · LOCATION / FREQUENCY MODE", dropping the separator of each
		// missing piece.
		if (!location.isEmpty()) sb.append(sb.length() > 0 ? " · " : "").append(location);
		if (!frequency.isEmpty() || !mode.isEmpty()) {
			sb.append(sb.length() > 0 ? " / " : "");
			if (!frequency.isEmpty()) sb.append(frequency);
			if (!mode.isEmpty()) sb.append(frequency.isEmpty() ? "" : " ").append(mode);
		}
		return sb.toString();
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim().toUpperCase(Locale.US);
	}

	private static boolean isPortableSuffix(String value) {
		return "P".equals(value)
				|| "M".equals(value)
				|| "MM".equals(value)
				|| "AM".equals(value)
				|| "QRP".equals(value);
	}

	private static boolean containsLetterAndDigit(String value) {
		boolean letter = false;
		boolean digit = false;
		for (int index = 0; index < value.length(); index++) {
			letter |= Character.isLetter(value.charAt(index));
			digit |= Character.isDigit(value.charAt(index));
		}
		return letter && digit;
	}
}

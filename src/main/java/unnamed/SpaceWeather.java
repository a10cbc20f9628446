package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable snapshot. The constructor clamps each scale to 0..5, turns negative timestamps into 0
 * and non-finite kp or F10.7 values into NaN.
 */
public final class SpaceWeather {
	public final int rScale, gScale, sScale;
	public final double kpIndex, f107Flux;
	public final long fetchedAt;
	public final long kpObservedAt;
	/**
	 * Observation timestamp (ms) for the solar-flux (F10.7) value, or 0 when
	 * unknown.
	 */
	public final long f107ObservedAt;
	/**
	 * Issue timestamp of the R/G/S scales, in epoch ms, or 0 when unknown.
	 */
	public final long scalesIssuedAt;
	public final DateWindowList forecast;

	public SpaceWeather(int rScale, int gScale, int sScale, double kpIndex, double f107Flux, long fetchedAt, long kpObservedAt, long f107ObservedAt, long scalesIssuedAt, DateWindowList forecast) {
		// Out-of-range scales are clamped, not rejected. For example, 7 becomes 5 and -2 becomes
		// 0.
		this.rScale = Math.max(0, Math.min(5, rScale));
		this.gScale = Math.max(0, Math.min(5, gScale));
		this.sScale = Math.max(0, Math.min(5, sScale));
		// Non-finite index values (NaN or an Infinity) are normalized to NaN.
		this.kpIndex = Double.isFinite(kpIndex) ? kpIndex : Double.NaN;
		this.f107Flux = Double.isFinite(f107Flux) ? f107Flux : Double.NaN;
		// Negative timestamps collapse to 0, which the timestamp fields use for "unknown".
		this.fetchedAt = Math.max(0, fetchedAt);
		this.kpObservedAt = Math.max(0, kpObservedAt);
		this.f107ObservedAt = Math.max(0, f107ObservedAt);
		this.scalesIssuedAt = Math.max(0, scalesIssuedAt);
		this.forecast = forecast;
	}

	/**
	 * Rebuilds a snapshot from its {@link #toJson()} counterpart, or returns
	 * {@code null} when the stored payload is unusable (missing keys read back
	 * as the out-of-range default -1 / NaN, so a truncated payload cannot
	 * fabricate a valid snapshot).
	 */
	public static SpaceWeather fromJson(String text) {
		try {
			JSONObject root = new JSONObject(text == null ? "" : text);
			int r = root.optInt("r", -1), g = root.optInt("g", -1), s = root.optInt("s", -1);
			// Range is checked here because the constructor would otherwise clamp the -1 default
			// to 0 and accept it.
			if (r < 0 || r > 5 || g < 0 || g > 5 || s < 0 || s > 5) return null;
			SpaceWeather snapshot = new SpaceWeather(r, g, s, root.optDouble("kp", Double.NaN), root.optDouble("f107", Double.NaN), root.optLong("fetchedAt", 0L), root.optLong("kpObservedAt", 0L), root.optLong("f107ObservedAt", 0L), root.optLong("scalesIssuedAt", 0L), DateWindowList.parse(root.optJSONArray("forecast")));
			return snapshot.isValid() ? snapshot : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	public final JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("r", rScale);
		root.put("g", gScale);
		root.put("s", sScale);
		// org.json rejects non-finite numbers, so a snapshot holding NaN kp or F10.7 makes this
		// call throw JSONException.
		root.put("kp", kpIndex);
		root.put("f107", f107Flux);
		root.put("fetchedAt", fetchedAt);
		root.put("kpObservedAt", kpObservedAt);
		root.put("f107ObservedAt", f107ObservedAt);
		root.put("scalesIssuedAt", scalesIssuedAt);
		JSONArray forecastArray = new JSONArray();
		for (ForecastEntry entry : (java.util.List<ForecastEntry>) forecast.entries) {
			JSONObject item = new JSONObject();
			item.put("date", entry.date);
			item.put("g", entry.g);
			item.put("rMinor", entry.rMinor);
			item.put("rMajor", entry.rMajor);
			item.put("s", entry.s);
			forecastArray.put(item);
		}
		root.put("forecast", forecastArray);
		return root;
	}

	/**
	 * A zero fetchedAt never passes. NaN fails the finiteness checks, kp must lie in 0..9, and
	 * F10.7 must be strictly positive.
	 */
	public final boolean isValid() {
		return fetchedAt > 0 && Double.isFinite(kpIndex) && kpIndex >= 0 && kpIndex <= 9 && Double.isFinite(f107Flux) && f107Flux > 0;
	}

	/** Data worth showing: the same test as isValid. */
	public final boolean hasData() {
		return isValid();
	}

	/** Valid and with a forecast to show beside the current values. */
	public final boolean isComplete() {
		return isValid() && forecast != null && !forecast.entries.isEmpty();
	}
}

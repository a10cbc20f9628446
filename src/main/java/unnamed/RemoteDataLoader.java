/*
 * Gathers external data and radio plumbing. fetchSpaceWeather reads three NOAA space-weather feeds
 * and builds a SpaceWeather snapshot. fetchTerrain queries an elevation service around a station
 * and builds a HorizonProfile. resolve picks a radio control implementation for a USB CAT port by
 * the mode code, and apply reads a radio's state. Both fetchers block on network I/O; on missing
 * or inconsistent data they call SpotClient.fail with a message and return null if that call comes
 * back.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteDataLoader implements ItemResolver, ThrowingFunction {
    public final int mode;

    public RemoteDataLoader(int i) {
        this.mode = i;
    }

    public static SpaceWeather fetchSpaceWeather(long fetchedAtMillis) throws IOException, JSONException {
        String scalesText = HttpJson.fetchText("https://services.swpc.noaa.gov/products/noaa-scales.json", "NOAA scales");
        // Key "0" of the scales object holds the current values; keys 1 to 3 are read later as the
        // forecast days.
        JSONObject current = new JSONObject(scalesText).optJSONObject("0");
        if (current == null) {
            SpotClient.fail("NOAA current scales were missing.");
            return null;
        }
        String optString = current.optString("DateStamp", "");
        String optString2 = current.optString("TimeStamp", "");
        long issuedAtMillis;
        if (!optString.isEmpty() && !optString2.isEmpty()) {
            try {
                // DateStamp and TimeStamp are joined with 'T' into an ISO local date-time and read
                // as UTC. A missing part or a parse failure leaves the issue time at 0.
                issuedAtMillis = LocalDateTime.parse(optString + "T" + optString2).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException unused) {
                issuedAtMillis = 0L;
            }
        } else {
            issuedAtMillis = 0L;
        }
        int radioScale = HttpJson.readScale(current, "R");
        int geomagneticScale = HttpJson.readScale(current, "G");
        int solarScale = HttpJson.readScale(current, "S");
        // The issue time is clamped to at least 0 before it goes into the snapshot.
        long max = Math.max(0L, issuedAtMillis);

        String kpText = HttpJson.fetchText("https://services.swpc.noaa.gov/json/planetary_k_index_1m.json", "NOAA planetary K index");
        JSONArray kpArray = new JSONArray(kpText);
        boolean kpHasTimeTags = false;
        // This first pass only decides whether any entry carries a time_tag, which fixes how the
        // second pass picks its reading.
        for (int i = 0; i < kpArray.length(); i++) {
            JSONObject entry = kpArray.optJSONObject(i);
            if (entry != null && entry.has("time_tag")) {
                kpHasTimeTags = true;
                break;
            }
        }
        // Newest valid reading wins; without time tags the last valid entry is taken.
        double kpValue = Double.NaN;
        long kpObservedAt = Long.MIN_VALUE;
        KpObservation kpObservation = null;
        for (int i = kpArray.length() - 1; i >= 0; i--) {
            JSONObject entry = kpArray.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            // estimated_kp is preferred, and kp_index is used when it is absent or not finite.
            // Values outside 0 to 9 are skipped.
            double value = entry.optDouble("estimated_kp", Double.NaN);
            if (!Double.isFinite(value)) {
                value = entry.optDouble("kp_index", Double.NaN);
            }
            if (Double.isFinite(value) && !(value < 0.0) && !(value > 9.0)) {
                if (!kpHasTimeTags) {
                    kpObservation = new KpObservation(value, 0L);
                    break;
                }
                long observedAt = HttpJson.parseTimeTag(entry);
                // With time tags, entries are compared by parsed time rather than by position. For
                // example, valid entries tagged 10, 30 and 20 keep the value tagged 30.
                if (observedAt > kpObservedAt) {
                    kpObservedAt = observedAt;
                    kpValue = value;
                }
            }
        }
        // When no reading was taken directly, the latest time-tagged one is used; a NaN value
        // means no entry qualified.
        if (kpObservation == null) {
            if (!Double.isFinite(kpValue)) {
                SpotClient.fail("NOAA Kp observation was missing.");
                return null;
            }
            kpObservation = new KpObservation(kpValue, kpObservedAt);
        }

        String fluxText = HttpJson.fetchText("https://services.swpc.noaa.gov/products/10cm-flux-30-day.json", "NOAA 10.7 cm solar flux");
        JSONArray fluxArray = new JSONArray(fluxText);
        boolean fluxHasTimeTags = false;
        for (int i = 0; i < fluxArray.length(); i++) {
            JSONObject entry = fluxArray.optJSONObject(i);
            if (entry != null && entry.has("time_tag")) {
                fluxHasTimeTags = true;
                break;
            }
        }
        long fluxObservedAt = Long.MIN_VALUE;
        double fluxValue = Double.NaN;
        KpObservation fluxObservation = null;
        for (int i = fluxArray.length() - 1; i >= 0; i--) {
            JSONObject entry = fluxArray.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            double value = entry.optDouble("flux", Double.NaN);
            // Flux must be finite and strictly positive; otherwise selection mirrors the Kp pass,
            // including the time-tag check above.
            if (Double.isFinite(value) && !(value <= 0.0)) {
                if (!fluxHasTimeTags) {
                    fluxObservation = new KpObservation(value, 0L);
                    break;
                }
                long observedAt = HttpJson.parseTimeTag(entry);
                if (observedAt > fluxObservedAt) {
                    fluxValue = value;
                    fluxObservedAt = observedAt;
                }
            }
        }
        if (fluxObservation == null) {
            if (!Double.isFinite(fluxValue)) {
                SpotClient.fail("NOAA solar-flux observation was missing.");
                return null;
            }
            fluxObservation = new KpObservation(fluxValue, fluxObservedAt);
        }

        // The scales text is parsed again to read forecast days "1" to "3".
        JSONObject scales = new JSONObject(scalesText);
        int sentinel = DateWindowList.sentinel;
        TreeMap map = new TreeMap<>();
        for (int day = 1; day <= 3; day++) {
            JSONObject forecast = scales.optJSONObject(Integer.toString(day));
            if (forecast != null) {
                String date = forecast.optString("DateStamp", "");
                // readBoundedInt gets 5 for the G scale and 100 for each probability.
                int geomagnetic = DateWindowList.readBoundedInt(forecast.optJSONObject("G"), "Scale", 5);
                int radioMinor = DateWindowList.readBoundedInt(forecast.optJSONObject("R"), "MinorProb", 100);
                int radioMajor = DateWindowList.readBoundedInt(forecast.optJSONObject("R"), "MajorProb", 100);
                int solar = DateWindowList.readBoundedInt(forecast.optJSONObject("S"), "Prob", 100);
                // A date must have the yyyy-MM-dd shape and also parse as a real calendar date;
                // otherwise continue skips that day.
                if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                    try {
                        LocalDate.parse(date);
                    } catch (DateTimeParseException unused) {
                        continue;
                    }
                    // The TreeMap keys are ISO date strings, so its values come out in date order.
                    // A repeated date is combined by the KeyedBiFunction.
                    map.merge(date, new ForecastEntry(date, geomagnetic, radioMinor, radioMajor, solar), new KeyedBiFunction(1, date));
                }
            }
        }
        Collection collection = map.values();
        ArrayList days = new ArrayList<>(collection.size());
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            CollectionHelpers.addNext(iterator, days);
        }
        // The day list is wrapped as unmodifiable before it goes into the DateWindowList.
        DateWindowList dateWindowList = new DateWindowList(Collections.unmodifiableList(days));
        SpaceWeather spaceWeather = new SpaceWeather(radioScale, geomagneticScale, solarScale, kpObservation.value, fluxObservation.value, fetchedAtMillis, kpObservation.observedAt, fluxObservation.observedAt, max, dateWindowList);
        // isComplete decides whether the assembled snapshot is returned; otherwise the fail path
        // runs.
        if (spaceWeather.isComplete()) {
            return spaceWeather;
        }
        SpotClient.fail("NOAA snapshot was incomplete.");
        return null;
    }

    public static HorizonProfile fetchTerrain(GeoPoint geoPoint, long fetchedAtMillis) throws IOException, JSONException {
        if (geoPoint == null) {
            SpotClient.fail("Station location unavailable");
            return null;
        }
        ArrayList samples = new ArrayList();
        samples.add(geoPoint);
        // After the centre point, builds 24 bearings 15 degrees apart, each with 7 distances from
        // HorizonProfile.DISTANCES_KM, giving 1 + 24*7 = 169 samples.
        for (int i = 0; i < 24; i++) {
            double bearingDegrees = (i * 360.0) / 24.0;
            for (int i2 = 0; i2 < 7; i2++) {
                // Dividing kilometres by the mean Earth radius of 6371 km gives the angular
                // distance used by the spherical destination-point formula below.
                double distanceRadians = HorizonProfile.DISTANCES_KM[i2] / 6371.0;
                double bearingRadians = Math.toRadians(bearingDegrees);
                double destLatitude = Math.asin((Math.sin(Math.toRadians(geoPoint.latitude)) * Math.cos(distanceRadians)) + (Math.cos(Math.toRadians(geoPoint.latitude)) * Math.sin(distanceRadians) * Math.cos(bearingRadians)));
                double destLongitudeRadians = Math.toRadians(geoPoint.longitude) + Math.atan2(Math.sin(bearingRadians) * Math.sin(distanceRadians) * Math.cos(Math.toRadians(geoPoint.latitude)), Math.cos(distanceRadians) - (Math.sin(Math.toRadians(geoPoint.latitude)) * Math.sin(destLatitude)));
                // Longitude is wrapped back into -180 to 180; for example, a raw 181 becomes -179
                // and -181 becomes 179.
                double x = Math.toDegrees(destLongitudeRadians) % 360.0;
                if (x > 180.0) {
                    x -= 360.0;
                }
                if (x < -180.0) {
                    x += 360.0;
                }
                samples.add(new GeoPoint(Math.toDegrees(destLatitude), x));
            }
        }
        ArrayList elevations = new ArrayList(samples.size());
        // Samples are sent in batches of at most 80 points per request, so 169 samples take three
        // requests of 80, 80 and 9.
        for (int start = 0; start < samples.size(); start += 80) {
            List<GeoPoint> batch = samples.subList(start, Math.min(samples.size(), start + 80));
            StringBuilder latitudes = new StringBuilder();
            StringBuilder longitudes = new StringBuilder();
            for (GeoPoint point : batch) {
                if (latitudes.length() > 0) {
                    latitudes.append(',');
                    longitudes.append(',');
                }
                // Locale.US keeps '.' as the decimal separator whatever the device locale, since
                // ',' separates the coordinates.
                latitudes.append(String.format(Locale.US, "%.6f", point.latitude));
                longitudes.append(String.format(Locale.US, "%.6f", point.longitude));
            }
            HttpURLConnection connection = null;
            ArrayList batchElevations;
            try {
                connection = (HttpURLConnection) new URL(ServerRedirect.url("https://api.open-meteo.com/v1/elevation?latitude=" + ((Object) latitudes) + "&longitude=" + ((Object) longitudes))).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "BelleTo terrain context");
                int statusCode = connection.getResponseCode();
                // Any status outside 200 to 299 becomes an IOException, which the catch below
                // passes on after disconnecting.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IOException("Elevation service returned HTTP " + statusCode);
                }
                JSONArray optJSONArray = new JSONObject(HttpJson.readStreamText(connection.getInputStream())).optJSONArray("elevation");
                // The service must return exactly one finite elevation per requested point, so
                // elevations stay aligned with samples by index.
                if (optJSONArray == null || optJSONArray.length() != batch.size()) {
                    throw new IOException("Elevation service returned incomplete data");
                }
                batchElevations = new ArrayList(optJSONArray.length());
                for (int i3 = 0; i3 < optJSONArray.length(); i3++) {
                    double elevation = optJSONArray.optDouble(i3, Double.NaN);
                    if (!Double.isFinite(elevation)) {
                        throw new IOException("Elevation service returned an invalid sample");
                    }
                    batchElevations.add(Double.valueOf(elevation));
                }
            } catch (Throwable th) {
                // On any failure the connection, if opened, is closed before the throwable is
                // rethrown unchanged; on success it is disconnected after the try.
                if (connection != null) {
                    connection.disconnect();
                }
                throw th;
            }
            connection.disconnect();
            elevations.addAll(batchElevations);
        }
        // One centre sample followed by 24 bearings x 7 distances.
        HorizonProfile horizonProfile = null;
        // Heights are filled in generation order as heights[bearing][distance], so index 1 of
        // elevations is bearing 0 at the first distance.
        if (elevations.size() == 169) {
            Double center = (Double) elevations.get(0);
            if (center != null && Double.isFinite(center.doubleValue())) {
                double[][] heights = new double[24][7];
                int index = 1;
                boolean complete = true;
                fill:
                for (int i4 = 0; i4 < 24; i4++) {
                    for (int i5 = 0; i5 < 7; i5++) {
                        Double valueOf = (Double) elevations.get(index);
                        index++;
                        if (valueOf == null || !Double.isFinite(valueOf.doubleValue())) {
                            complete = false;
                            break fill;
                        }
                        heights[i4][i5] = valueOf.doubleValue();
                    }
                }
                if (complete) {
                    HorizonProfile candidate = new HorizonProfile(geoPoint.latitude, geoPoint.longitude, center.doubleValue(), fetchedAtMillis, heights);
                    // Even a complete grid is dropped if HorizonProfile.isValid rejects it, which
                    // leads to the incomplete-terrain failure.
                    if (candidate.isValid()) {
                        horizonProfile = candidate;
                    }
                }
            }
        }
        if (horizonProfile != null) {
            return horizonProfile;
        }
        SpotClient.fail("Incomplete terrain response");
        return null;
    }

    /**
     * Each throw helper below always throws and never returns normally.
     */
    public static void throwClassCast() {
        throw new ClassCastException();
    }

    /**
     * Calls toString on o, so a null o raises NullPointerException instead.
     */
    public static void requireFailed(Object o) {
        throw new IllegalArgumentException(o.toString());
    }

    public static void throwIllegalArgumentWithMessage(Object o, String prefix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(o).toString());
    }

    public static void throwIllegalMessage(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentConcat(String prefix, Object first, Object second) {
        String message = new StringBuilder(prefix).append(first).append(second).toString();
        throw new IllegalArgumentException(message.toString());
    }

    public static void throwRuntimeWrapped(String prefix, Object o, Throwable cause) {
        throw new RuntimeException(new StringBuilder(prefix).append(o).toString(), cause);
    }

    @Override // unnamed.ItemResolver
    public RadioControl2 resolve(UsbCatPort usbCatPort) {
        // Mode 0 gives a QdxRadioProfile, mode 1 an IcomRadio built with three extra arguments,
        // and any other value the single-argument IcomRadio.
        switch (mode) {
            case 0:
                return new QdxRadioProfile(usbCatPort);
            case 1:
                return new IcomRadio(usbCatPort, 164, new SpotClient(26), 0);
            default:
                return new IcomRadio(usbCatPort);
        }
    }

    @Override // unnamed.ThrowingFunction
    public Object apply(RuntimeServiceHub runtimeServiceHub) throws IOException {
        // Casts the hub's target to RadioControl2 and passes false to readState; a target of
        // another type throws ClassCastException.
        return ((RadioControl2) runtimeServiceHub.target).readState(false);
    }

    public long getTimeMillis() {
        // Reads the current time through the shared Clock.millisSupplier.
        return Clock.millisSupplier.getAsLong();
    }

    /**
     * The second argument is not stored; only the mode is kept.
     */
    public RemoteDataLoader(int i, Object ignored) {
        this.mode = i;
    }
}

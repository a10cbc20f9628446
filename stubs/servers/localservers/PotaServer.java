package localservers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the POTA spotting API (api.pota.app): POST /spot takes a spot, and
 * GET /spot/activator lists the current spots, the newest spot of each activator first. A spot
 * lacking its activator, reference, frequency or mode is refused with 400, and so is one for a park
 * that is not among the parks a test has listed (when it has listed any).
 */
public final class PotaServer implements LocalServers.Endpoint {
    private static final DateTimeFormatter SPOT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
            .withZone(ZoneOffset.UTC);

    private final List<JSONObject> spots = new ArrayList<>();
    private final List<String> parks = new ArrayList<>();
    private long nextSpotId = 1;

    public synchronized void addPark(String reference) {
        parks.add(reference.toUpperCase());
    }

    /** The spots received so far, oldest first, as posted (with the server's spotId and spotTime). */
    public synchronized List<JSONObject> postedSpots() {
        return new ArrayList<>(spots);
    }

    @Override
    public boolean serve(Call call) throws IOException {
        if (!"api.pota.app".equals(call.host)) {
            return false;
        }
        if ("POST".equals(call.method) && "/spot".equals(call.path)) {
            post(call);
            return true;
        }
        if ("GET".equals(call.method) && "/spot/activator".equals(call.path)) {
            call.reply(200, "application/json", current().toString());
            return true;
        }
        return false;
    }

    private void post(Call call) throws IOException {
        JSONObject spot;
        try {
            spot = new JSONObject(new String(call.body, StandardCharsets.UTF_8));
        } catch (JSONException unreadable) {
            call.reply(400, "application/json", "{\"message\":\"Body is not JSON\"}");
            return;
        }
        for (String field : new String[]{"activator", "spotter", "reference", "frequency", "mode"}) {
            if (spot.optString(field, "").trim().isEmpty()) {
                call.reply(400, "application/json", "{\"message\":\"Missing " + field + "\"}");
                return;
            }
        }
        try {
            Double.parseDouble(spot.getString("frequency"));
        } catch (NumberFormatException | JSONException unreadable) {
            call.reply(400, "application/json", "{\"message\":\"Invalid frequency\"}");
            return;
        }
        synchronized (this) {
            String reference = spot.optString("reference").toUpperCase();
            if (!parks.isEmpty() && !parks.contains(reference)) {
                call.reply(400, "application/json", "{\"message\":\"Unknown park reference " + reference + "\"}");
                return;
            }
            try {
                spot.put("spotId", nextSpotId++);
                spot.put("spotTime", SPOT_TIME.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            spots.add(spot);
        }
        call.reply(200, "application/json", spot.toString());
    }

    /** The newest spot of each activator, newest first. */
    private synchronized JSONArray current() {
        JSONArray list = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (int i = spots.size() - 1; i >= 0; i--) {
            JSONObject spot = spots.get(i);
            String activator = spot.optString("activator").toUpperCase();
            if (!seen.contains(activator)) {
                seen.add(activator);
                list.put(spot);
            }
        }
        return list;
    }
}

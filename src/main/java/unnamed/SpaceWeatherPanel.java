/*
 * Lays out a vertical panel that sets NOAA space-weather context beside live band evidence for the
 * selected band and mode, using the host SpotsController's theme, label and button helpers. The
 * constructor builds the child views once. render is then called with each new state and rewrites
 * every text, colour and visibility. It also builds a ChannelGroup model for the HfOutlookView and
 * rebuilds that view only when the model or its status changes. pushSettings copies the three map
 * checkboxes onto the host's MapView, and the click and checked listeners hold a reference back to
 * this panel.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class SpaceWeatherPanel extends LinearLayout {
    public final SpotsController host;
    /**
     * Location given at construction; render takes its own location for the band comparison, but
     * the terrain button state reads this field.
     */
    public final GeoPoint location;

    public final TextView headingView;
    public final TextView connectionView;
    public final HfOutlookView bandSummary;
    public final TextView guidanceView;
    public final TextView observedView;
    public final TextView interpretationView;
    public final CheckBox dayNightCheck;
    public final CheckBox pathCheck;
    public final CheckBox horizonCheck;

    public final CheckBox alertsCheck;
    public final CheckBox radarCheck;
    public final Button refreshButton;
    public final Button statusButton;
    public final Button retryButton;
    public final Button terrainButton;
    public boolean expanded;

    public SpaceWeatherPanel(SpotsController host, Band band, FtMode mode, GeoPoint location) {
        // The host's activity is the Context for every child view and every string lookup here.
        super(host.activity);
        this.host = host;
        final SpotsController dispatcher = host;
        final ThemeColors settings = host.settings;
        Context activity = host.activity;
        this.location = location;

        setId(R.id.spots_space_weather_panel);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(
                DensityUtil.dp(activity, 12), DensityUtil.dp(activity, 10),
                DensityUtil.dp(activity, 12), DensityUtil.dp(activity, 10));
        setBackgroundColor(Color.TRANSPARENT);

        // The initial heading shows -- for a missing band or mode; render rewrites it with the
        // same format on every call.
        headingView = host.createLabel(activity.getString(
                R.string.spots_weather_context_heading,
                band == null ? "--" : band.label,
                mode == null ? "--" : mode.label));
        headingView.setTextColor(settings.mutedTextColor);
        addView(headingView);

        this.terrainButton = new Button(activity);
        this.terrainButton.setId(R.id.spots_terrain_retry);
        terrainButton.setText(R.string.spots_update_terrain);
        terrainButton.setMinHeight(DensityUtil.dp(activity, 40));
        dispatcher.styleButton(terrainButton);
        // The terrain and retry buttons share ClickDispatcher and are told apart by the integer
        // passed with this panel.
        terrainButton.setOnClickListener(new ClickDispatcher(this, 0));

        // Connection and guidance labels are 14sp bold, observed text is 13sp regular and the
        // interpretation is 16sp bold, each padded and given a top margin through createParams.
        connectionView = createLabel(R.id.spots_space_weather_connection, 14, true);
        connectionView.setPadding(DensityUtil.dp(activity, 9), DensityUtil.dp(activity, 7),
                DensityUtil.dp(activity, 9), DensityUtil.dp(activity, 7));
        addView(connectionView, createParams(DensityUtil.dp(activity, 8)));

        bandSummary = new HfOutlookView(activity);
        addView(bandSummary, createParams(DensityUtil.dp(activity, 4)));

        guidanceView = createLabel(R.id.spots_space_weather_guidance, 14, true);
        guidanceView.setPadding(DensityUtil.dp(activity, 9), DensityUtil.dp(activity, 7),
                DensityUtil.dp(activity, 9), DensityUtil.dp(activity, 7));
        addView(guidanceView, createParams(DensityUtil.dp(activity, 6)));

        observedView = createLabel(R.id.spots_space_weather_observed, 13, false);
        observedView.setPadding(DensityUtil.dp(activity, 9), DensityUtil.dp(activity, 7),
                DensityUtil.dp(activity, 9), DensityUtil.dp(activity, 7));
        addView(observedView, createParams(DensityUtil.dp(activity, 6)));

        interpretationView = createLabel(R.id.spots_space_weather_interpretation, 16, true);
        interpretationView.setPadding(DensityUtil.dp(activity, 9), DensityUtil.dp(activity, 9),
                DensityUtil.dp(activity, 9), DensityUtil.dp(activity, 9));
        addView(interpretationView, createParams(DensityUtil.dp(activity, 8)));

        dayNightCheck = new CheckBox(activity);
        dayNightCheck.setText(R.string.space_weather_day_night);
        dayNightCheck.setTextColor(settings.textColor);
        // The three map toggles start checked, so pushSettings turns sectors, great circles and
        // horizon on until the user clears them.
        dayNightCheck.setChecked(true);

        pathCheck = new CheckBox(activity);
        pathCheck.setText(R.string.space_weather_path_context);
        pathCheck.setTextColor(settings.textColor);
        pathCheck.setChecked(true);

        horizonCheck = new CheckBox(activity);
        horizonCheck.setText(R.string.spots_terrain_horizon);
        horizonCheck.setTextColor(settings.textColor);
        horizonCheck.setChecked(true);

        this.alertsCheck = new CheckBox(activity);
        this.alertsCheck.setId(R.id.spots_nws_alerts_toggle);
        this.alertsCheck.setText(R.string.spots_nws_alerts_enabled);
        this.alertsCheck.setTextColor(settings.textColor);

        this.radarCheck = new CheckBox(activity);
        this.radarCheck.setId(R.id.spots_nws_radar_toggle);
        this.radarCheck.setText(R.string.spots_nws_radar_enabled);
        this.radarCheck.setTextColor(settings.textColor);

        this.refreshButton = new Button(activity);
        this.refreshButton.setId(R.id.spots_nws_weather_refresh);
        this.refreshButton.setText(R.string.spots_nws_weather_refresh);
        dispatcher.styleButton(this.refreshButton);

        this.statusButton = new Button(activity);
        this.statusButton.setId(R.id.spots_nws_weather_status);
        this.statusButton.setText(R.string.spots_nws_weather_status);
        dispatcher.styleButton(this.statusButton);

        this.retryButton = new Button(activity);
        this.retryButton.setId(R.id.spots_space_weather_retry);
        retryButton.setText(R.string.space_weather_retry);
        dispatcher.styleButton(retryButton);
        retryButton.setOnClickListener(new ClickDispatcher(this, 1));
        // Retry is added at full width; render hides it when data is live and error-free.
        addView(retryButton, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Listeners are attached after the initial setChecked(true) calls, so those initial states
        // trigger no callbacks.
        dayNightCheck.setOnCheckedChangeListener(new SpaceWeatherCheckListener(this, 0));
        pathCheck.setOnCheckedChangeListener(new SpaceWeatherCheckListener(this, 1));
        horizonCheck.setOnCheckedChangeListener(new SpaceWeatherCheckListener(this, 2));
    }

    /**
     * Width is match-parent, height is wrap-content, and only a top margin is set, in the pixels
     * DensityUtil.dp returns.
     */
    public static LayoutParams createParams(int margin) {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        return params;
    }

    /**
     * Starts from the host's label for its shared styling, then applies this panel's id, size in
     * sp and optional bold.
     */
    public final TextView createLabel(int viewId, int sp, boolean bold) {
        TextView view = host.createLabel("");
        // The panel's texts are sentences and two-line states: they wrap where the host's labels keep one line.
        view.setSingleLine(false);
        view.setId(viewId);
        view.setTextSize(sp);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    public final void pushSettings() {
        MapView map = host.map;
        // Without a map there is nothing to configure, and the checkbox states simply wait for the
        // next call.
        if (map == null) return;
        // Animation follows the host's reduced-motion setting, not a panel checkbox.
        boolean animated = !host.isReducedMotion();
        boolean dayNight = dayNightCheck.isChecked();
        boolean pathContext = pathCheck.isChecked();
        boolean horizon = horizonCheck.isChecked();
        map.animated = animated;
        map.showSectors = dayNight;
        map.showGreatCircles = pathContext;
        map.showHorizon = horizon;
        // All four flags are set first and syncRenderers runs once afterwards, so the map picks up
        // every change in one pass.
        map.syncRenderers();
    }

    /**
     * Redraws the whole panel from one state. result, terrain, location, band and mode may be
     * null, but evidence must not be, because its summary and receiver count are read directly.
     * nowMillis is the reference time for ages, today's date, sun position and freshness checks.
     */
    public final void render(
            SpaceWeatherState result,
            FlaggedValue2 terrain,
            BandEvidence evidence,
            GeoPoint location,
            Band band,
            FtMode mode,
            long nowMillis) {
        String compactEvidence = evidence.summary;
        Context activity = host.activity;
        Context resources = host.activity;
        ThemeColors settings = host.settings;
        String bandName = band == null ? "--" : band.label;
        String modeName = mode == null ? "--" : mode.label;
        headingView.setText(activity.getString(
                R.string.spots_weather_context_heading, bandName, modeName));

        // live and hasComplete below test the same condition; quiet comes from TextUtils2 and
        // decides the last-known prefix, the age line and the retrieved-versus-retained forecast
        // wording.
        boolean live = result != null && result.online;
        boolean updating = result != null && result.updating;
        boolean quiet = TextUtils2.isSpaceWeatherClear(result);

        SpaceWeather snapshot = result == null ? null : result.snapshot;
        // A fetch time after nowMillis is clamped to age 0. Example: fetched 150 minutes ago gives
        // 9,000,000 ms and 150 minutes, which integer division turns into Updated 2h ago; 45
        // minutes gives Updated 45m ago.
        long ageMillis = snapshot == null ? 0L : Math.max(
                0L, nowMillis - snapshot.fetchedAt);
        long ageMinutes = ageMillis / 60_000L;

        String updatedText;
        if (snapshot == null) {
            updatedText = "";
        } else if (ageMinutes < 1L) {
            updatedText = "Updated less than 1m ago";
        } else if (ageMinutes < 60L) {
            updatedText = "Updated " + ageMinutes + "m ago";
        } else {
            updatedText = "Updated " + (ageMinutes / 60L) + "h ago";
        }

        boolean hasComplete = result != null && result.online;
        boolean hasRetained = result != null && result.snapshot != null;
        String connection;
        // The checks run in order: offline first, with or without retained data, then updating,
        // then reported errors, then a non-clear state. Only an online, idle, error-free, clear
        // result shows the updated line with its age.
        if (!hasComplete) {
            connection = hasRetained
                    ? "\u2601  Internet unavailable\nShowing retained data"
                    : "\u2601  Internet unavailable\nNo NOAA data";
        } else if (result.updating) {
            connection = "\u21bb  Updating from NOAA SWPC" + (
                    TextUtils2.isSpaceWeatherClear(result) || !hasRetained
                            ? ""
                            : "\nShowing retained data");
        } else if (!result.errors.isEmpty())
            connection = "NOAA update unavailable\n" + (hasRetained ? "Showing retained data" : "No NOAA data");
        else if (!TextUtils2.isSpaceWeatherClear(result))
            connection = hasRetained
                    ? "NOAA reachable\nShowing retained data"
                    : "NOAA reachable\nNo NOAA data yet";
        else
            connection = "\u25cf  NOAA SWPC updated" + (updatedText.isEmpty() ? "" : " \u00b7 " + updatedText);
        connectionView.setText(connection);
        // Offline results use muted text and panel colours so the status reads as inactive.
        connectionView.setTextColor(live ? settings.textColor : settings.mutedTextColor);
        connectionView.setBackground(host.createRoundedBackground(
                live ? settings.panelColor : settings.mutedPanelColor,
                live ? settings.accentColor : settings.mutedTextColor));

        // Without a snapshot both texts fall back to fixed unavailable strings and no scale is
        // read.
        if (snapshot == null) {
            interpretationView.setText(R.string.space_weather_unavailable);
            guidanceView.setText(R.string.space_weather_guidance_unavailable);
        } else {
            int sScale = snapshot.sScale;
            int gScale = snapshot.gScale;
            int rScale = snapshot.rScale;
            String outlook;
            // The first matching condition wins: any R level outranks G, G3 or more gets the
            // latitude wording before milder G, and S is used only when R and G are both 0.
            // Example: R1 with G3 shows the sunlit-path line.
            if (rScale > 0) {
                outlook = "Sunlit-path absorption possible";
            } else if (gScale >= 3) {
                outlook = "Higher-latitude paths may be degraded";
            } else if (gScale > 0) {
                outlook = "Minor geomagnetic effects possible";
            } else if (sScale > 0) {
                outlook = "Polar-path absorption may be elevated";
            } else {
                outlook = "No NOAA-scale HF disruption reported";
            }
            // The last-known prefix and the age line appear only when the state is not clear; an
            // empty updatedText also drops the age line.
            String prefix = quiet
                    ? ""
                    : resources.getString(R.string.space_weather_last_known_prefix);
            interpretationView.setText(resources.getString(
                    R.string.space_weather_interpretation_format,
                    prefix,
                    outlook,
                    quiet || updatedText.isEmpty()
                            ? ""
                            : resources.getString(R.string.space_weather_age_line, updatedText)));

            String guidance;
            // A null band gives level 0, which reaches only the final generic line, so band.label
            // is never read for it.
            int level = band == null ? 0 : band.meters;
            // Guidance checks S before G, unlike the outlook above, so S1 with G1 describes polar
            // paths here. With no scale set, band length in meters picks the text: 60 or more,
            // exactly 40 or 30, 10 to 20, 1 to 9. Every other length, such as 50, 35 or 0, gets
            // the generic line.
            if (rScale > 0) {
                guidance = "R" + rScale
                        + " can absorb sunlit HF paths; compare the shaded map with live receivers.";
            } else if (sScale > 0) {
                guidance = "S" + sScale + " can weaken polar paths; favor non-polar routes with current receiver evidence.";
            } else if (gScale > 0) {
                guidance = "G" + gScale
                        + " can disturb higher-latitude paths; live receiver evidence is more useful than the index alone.";
            } else if (level >= 60) {
                guidance = band.label + " is generally favored by darkness; use the night shading and current receivers first.";
            } else if (level == 40 || level == 30) {
                guidance = band.label + " often benefits from darkness or gray-line geometry; current receivers are the best confirmation.";
            } else if (level >= 10 && level <= 20) {
                double alert = snapshot.f107Flux;
                // 150 or more reads as supportive, below 90 as weak, otherwise moderate; a NaN
                // flux fails both tests and reads as moderate.
                String quality = alert >= 150.0 ? "supportive" : alert < 90.0 ? "weak" : "moderate";
                guidance = new StringBuilder()
                        .append(band.label)
                        .append(" daylight support looks ")
                        .append(quality)
                        .append(" from F10.7; confirm it with current receivers and the path outlook.")
                        .toString();
            } else if (level > 0 && level < 10) {
                guidance = band.label + " is outside this HF model; use direct reception evidence rather than F10.7 or day/night guidance.";
            } else {
                guidance = "Use current receiver evidence first; NOAA indices provide broad HF context.";
            }
            guidanceView.setText(guidance);
        }

        // The receiver count picks singular or plural, the evidence summary adds a second line
        // only when non-empty, and the trailing note switches to paused wording when not live.
        int receivers = evidence.receiverCount;
        String observed = resources.getString(
                R.string.space_weather_observed_format,
                (live ? "Live band evidence \u00b7 " : "Retained band evidence \u00b7 ")
                        + receivers + (receivers == 1 ? " receiver" : " receivers")
                        + (compactEvidence.isEmpty() ? "" : "\n" + compactEvidence),
                resources.getString(live
                        ? R.string.space_weather_evidence_note
                        : R.string.space_weather_updates_paused));
        observedView.setText(observed);

        // Scale and index rows are only shown when the snapshot is not from the future.
        boolean current = snapshot != null && snapshot.hasData() && nowMillis >= snapshot.fetchedAt;
        // When not current, every scale slot is -1 and the Kp and flux texts become an em dash; a
        // current but non-finite value shows -- instead.
        ArrayList<RateLimitEntry> items = new ArrayList<>();
        items.add(ChannelGroup.buildEntry(SpaceWeatherKind.BLACKOUT, "R", current ? snapshot.rScale : -1));
        items.add(ChannelGroup.buildEntry(SpaceWeatherKind.GEOMAGNETIC, "G", current ? snapshot.gScale : -1));
        items.add(ChannelGroup.buildEntry(SpaceWeatherKind.RADIATION, "S", current ? snapshot.sScale : -1));
        String kpText;
        if (current) {
            double kp = snapshot.kpIndex;
            kpText = Double.isFinite(kp) ? String.format(Locale.US, "%.1f", kp) : "--";
        } else {
            kpText = "\u2014";
        }
        // Kp is passed in tenths, so 4.33 becomes 43; Math.round of a NaN Kp yields 0 here while
        // its text shows --.
        int kpTenths = current ? (int) Math.round(snapshot.kpIndex * 10.0) : -1;
        items.add(new RateLimitEntry(SpaceWeatherKind.KP, kpText, kpTenths, 90, false));
        String fluxText;
        if (current) {
            double flux = snapshot.f107Flux;
            fluxText = Double.isFinite(flux) ? String.format(Locale.US, "%.0f sfu", flux) : "--";
        } else {
            fluxText = "\u2014";
        }
        items.add(new RateLimitEntry(SpaceWeatherKind.SOLAR_FLUX, fluxText, -1, 0, false));

        // Today is the UTC calendar date as ISO yyyy-MM-dd text. Forecast dates are compared to it
        // as strings, so the past and today flags hold only when entry dates use that same form.
        String today = Instant.ofEpochMilli(nowMillis).atOffset(ZoneOffset.UTC).toLocalDate().toString();
        ArrayList<FlagState> days = new ArrayList<>();
        // A snapshot that is not current contributes no forecast days.
        List<ForecastEntry> entries = current
                ? snapshot.forecast.entries
                : Collections.<ForecastEntry>emptyList();
        for (ForecastEntry entry : entries) {
            boolean past = entry.date.compareTo(today) < 0;
            boolean isToday = entry.date.equals(today);
            days.add(new FlagState(entry, past, isToday));
        }

        ScanSession comparison;
        // The comparison is built one of three ways: invalid location, missing or stale NOAA data,
        // or a full per-band estimate. The first two carry empty ratings and zero source times.
        if (location == null
                || !Double.isFinite(location.latitude)
                || !Double.isFinite(location.longitude)) {
            comparison = new ScanSession(false, false, band, Collections.emptyList(),
                    "Set a valid station grid or location to compare bands.", 0L, 0L, 0L);
        } else if (snapshot == null || !snapshot.hasData() || nowMillis <= 0L
                || snapshot.fetchedAt > nowMillis
                || Math.max(0L, nowMillis - snapshot.fetchedAt) > 21_600_000L) {
            comparison = new ScanSession(false, false, band, Collections.emptyList(),
                    "Recent NOAA context is unavailable; refresh before comparing bands.", 0L, 0L, 0L);
        } else {
            double latitude = location.latitude;
            double longitude = location.longitude;
            SolarPosition sun = SolarPosition.fromEpochMillis(nowMillis);
            double latRad = Math.toRadians(latitude);
            double sunLatRad = Math.toRadians(sun.latitude);
            // The hour angle is the station's longitude offset from the subsolar point. Example:
            // at the subsolar point the hour angle is 0 and the latitudes match, so the sum below
            // is cos² + sin² = 1, sun overhead. On the equator 180 degrees away, with the sun at
            // latitude 0, it is -1, night.
            double hourAngle = Math.toRadians(longitude - sun.longitude);
            // Sine of the sun's elevation at the station; non-negative means daylight.
            double sunElevation = Math.cos(hourAngle) * (Math.cos(sunLatRad) * Math.cos(latRad))
                    + Math.sin(sunLatRad) * Math.sin(latRad);
            // Zero, the sun exactly on the horizon, counts as daylight.
            boolean daylight = sunElevation >= 0.0;
            // Each NOAA source is judged separately by HfModel.isCurrent, and only current sources
            // adjust the scores below.
            boolean fluxCurrent = HfModel.isCurrent(snapshot.f107ObservedAt, nowMillis);
            boolean kpCurrent = HfModel.isCurrent(snapshot.kpObservedAt, nowMillis);
            boolean scalesCurrent = HfModel.isCurrent(snapshot.scalesIssuedAt, nowMillis);
            Band[] bands = HfModel.BANDS;
            ArrayList<SpotKey> ratings = new ArrayList<>(10);
            // Rates the first ten entries of HfModel.BANDS. The switches key on each band's
            // ordinal, not its array index, and an ordinal above 9 keeps the base 50.
            for (int index = 0; index < 10; index++) {
                Band candidate = bands[index];
                // Base score per band group, depending on day or night at the station.
                int score = 50;
                if (daylight) {
                    switch (candidate.ordinal()) {
                        case 0:
                        case 1:
                        case 2:
                            score = 28;
                            break;
                        case 3:
                        case 4:
                            score = 48;
                            break;
                        case 5:
                        case 6:
                            score = 65;
                            break;
                        case 7:
                        case 8:
                        case 9:
                            score = 58;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (candidate.ordinal()) {
                        case 0:
                        case 1:
                        case 2:
                            score = 66;
                            break;
                        case 3:
                        case 4:
                            score = 61;
                            break;
                        case 5:
                        case 6:
                            score = 45;
                            break;
                        case 7:
                        case 8:
                        case 9:
                            score = 27;
                            break;
                        default:
                            break;
                    }
                }
                // Flux adjusts only bands of 20 m or shorter: plus 10 at 150 or more, minus 10
                // below 90.
                if (fluxCurrent && candidate.meters <= 20) {
                    double flux = snapshot.f107Flux;
                    if (flux >= 150.0) {
                        score += 10;
                    } else if (flux < 90.0) {
                        score -= 10;
                    }
                }
                // Adjustments stack. Example: base 65 with flux 160 on a band of 20 m or shorter
                // gives 75; Kp 5.3 brings it to 63, G2 to 57, and by day R1 to 49, a MIXED rating.
                if (kpCurrent && snapshot.kpIndex >= 5.0) {
                    score -= 12;
                }
                if (scalesCurrent) {
                    int geomagnetic = snapshot.gScale;
                    if (geomagnetic >= 2) {
                        score -= geomagnetic * 3;
                    }
                }
                if (scalesCurrent && daylight) {
                    int blackout = snapshot.rScale;
                    if (blackout > 0) {
                        score -= blackout * 8;
                    }
                }
                // The radiation scale lowers scores only for stations at 60 degrees latitude or
                // more, north or south.
                if (scalesCurrent && Math.abs(latitude) >= 60.0) {
                    int radiation = snapshot.sScale;
                    if (radiation > 0) {
                        score -= radiation * 6;
                    }
                }
                // 60 or more is FAVORABLE, below 40 is CAUTION, and 40 to 59 is MIXED; scores are
                // not clamped, so penalties can push them below zero.
                ConditionLevel rating = score >= 60
                        ? ConditionLevel.FAVORABLE
                        : score < 40 ? ConditionLevel.CAUTION : ConditionLevel.MIXED;
                ratings.add(new SpotKey(candidate, rating));
            }
            // The note's second sentence depends on whether all, none or only some of the three
            // sources are current.
            String note = "Regional current-hour estimate only; path, antenna and live reception may differ. "
                    + (fluxCurrent && kpCurrent && scalesCurrent
                            ? "Six-hour source context is a display heuristic, not forecast validity."
                            : !fluxCurrent && !kpCurrent && !scalesCurrent
                                    ? "Local daylight context only; current NOAA source evidence is unavailable."
                                    : "NOAA source context is incomplete; only current sources affect the comparison.");
            comparison = new ScanSession(true, daylight, band, ratings, note,
                    snapshot.kpObservedAt, snapshot.f107ObservedAt, snapshot.scalesIssuedAt);
        }

        // Source times fall back to 0 when there is no snapshot and go through SourceDates.format
        // either way.
        long kpTime = snapshot == null ? 0L : snapshot.kpObservedAt;
        long fluxTime = snapshot == null ? 0L : snapshot.f107ObservedAt;
        long scalesTime = snapshot == null ? 0L : snapshot.scalesIssuedAt;
        String sourceDates = "NOAA source dates: Kp " + SourceDates.format(kpTime)
                + " \u00b7 F10.7 " + SourceDates.format(fluxTime)
                + " \u00b7 R/G/S issued " + SourceDates.format(scalesTime);
        // clockBehind marks a fetch time later than nowMillis, the same case that shows the
        // clock-uncertain forecast status.
        boolean clockBehind = snapshot != null && nowMillis < snapshot.fetchedAt;
        ChannelGroup model = new ChannelGroup(items, comparison, days, sourceDates, clockBehind);

        Context context = bandSummary.getContext();
        context.getString(R.string.noaa_forecast_title);
        String retrievedFormat = context.getString(R.string.noaa_forecast_retrieved);
        String retainedFormat = context.getString(R.string.noaa_forecast_retained);
        // The status starts as unavailable and is replaced only when a snapshot has data and at
        // least one forecast entry.
        String forecastStatus = context.getString(R.string.noaa_forecast_unavailable);
        String clockUncertain = context.getString(R.string.noaa_forecast_clock_uncertain);
        context.getString(R.string.noaa_forecast_row);
        context.getString(R.string.noaa_forecast_expired);
        context.getString(R.string.noaa_forecast_unknown);
        context.getString(R.string.noaa_forecast_partial);
        context.getString(R.string.noaa_forecast_limitation);
        if (snapshot != null && snapshot.hasData() && !snapshot.forecast.entries.isEmpty()) {
            long retrievedAt = snapshot.fetchedAt;
            if (nowMillis < retrievedAt) {
                forecastStatus = clockUncertain;
            } else {
                // Locale.ROOT keeps the formatting independent of the device locale; quiet picks
                // the retrieved wording, otherwise the retained wording.
                forecastStatus = String.format(Locale.ROOT, quiet ? retrievedFormat : retainedFormat,
                        SourceDates.format(retrievedAt));
            }
        }
        // Rebuilds only when the model or status differs from what is shown. This relies on
        // ChannelGroup.equals to skip rebuilding on every render.
        if (!model.equals(bandSummary.outlook) || !Objects.equals(forecastStatus, bandSummary.note)) {
            bandSummary.outlook = model;
            bandSummary.note = forecastStatus;
            bandSummary.rebuild();
        }

        // These backgrounds are set again on every render, so colour changes in the host settings
        // show on the next call.
        observedView.setBackground(host.createRoundedBackground(settings.panelColor, settings.accentColor));
        guidanceView.setBackground(host.createRoundedBackground(settings.mutedPanelColor, settings.outlineColor));
        // Retry stays visible whenever the result is offline, missing or has errors, and is
        // disabled while an update is running.
        retryButton.setVisibility(
                live && (result == null || result.errors.isEmpty())
                        ? View.GONE : View.VISIBLE);
        retryButton.setEnabled(!updating);

        // The published terrain state carries the profile; whether a fetch is running is read
        // from the terrain cache itself.
        TerrainCacheManager terrainCache = host.terrainCache;
        // Loading is shown only when a terrain state exists and the host's cache is refreshing;
        // otherwise a loaded profile hides the button.
        boolean terrainLoading = terrain != null && terrainCache != null && terrainCache.refreshing;
        HorizonProfile horizonTerrain = terrain == null ? null : terrain.reference;
        if (terrainLoading) {
            terrainButton.setText(R.string.spots_loading_terrain);
            terrainButton.setVisibility(View.VISIBLE);
            terrainButton.setEnabled(false);
        } else if (horizonTerrain != null) {
            terrainButton.setVisibility(View.GONE);
        } else {
            // This reads the location given at construction, not the render parameter, so a panel
            // built without a location keeps asking for GNSS and keeps the button disabled.
            terrainButton.setText(this.location == null
                    ? R.string.spots_terrain_requires_gnss
                    : R.string.spots_update_terrain);
            terrainButton.setVisibility(View.VISIBLE);
            terrainButton.setEnabled(this.location != null);
        }
    }
}

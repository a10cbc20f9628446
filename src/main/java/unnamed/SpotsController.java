package unnamed;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Controller of the spots page: the map, the space-weather panel, its options menu and the
 * stores behind them, with a refresh that repeats every minute while auto refresh is on.
 */
public final class SpotsController {
    public final Activity activity;
    public final ActivityBinding host;
    public final ThemeColors settings;
    public final UiPoster scheduler;
    public final SettingsStore preferenceCache;
    public final RadioOperatingController preferencesStore;
    public final HistoryImporter units;
    public final SpaceWeatherMonitor spotsStore;
    // The nearby store: the horizon profile of the station's position.
    public final TerrainCacheManager spotsStoreAlt;
    public final ButtonStyler buttons;
    // The same objects under the names the page's cards read them by.
    public final ThemeColors theme;
    public final Activity context;
    public final RadioOperatingController controller;
    // The space-weather monitor and the terrain cache of the horizon overlay, under the names the
    // retry buttons read them by.
    public final SpaceWeatherMonitor spaceWeather;
    // What the page's refresh reads from the running station (band, own transmissions, spots).
    public SpotsHost spotsHost;
    public TerrainCacheManager terrainCache;
    public MapView map;
    public SpaceWeatherPanel spotsPanel;
    // A panel built but not yet shown; it is dropped if the page closes first.
    public SpaceWeatherPanel pendingPanel;
    public Runnable scheduledRefresh;
    // The spots page's refresh (StationUpdateTask's spots kind) of the last build.
    public Runnable spotsRefresh;
    // Tears down the panel and refresh of the last build; run before the page is built again.
    public Runnable dismissAction;
    public PopupMenu optionsMenu;
    // The page's refreshes repeat until the controller is closed.
    public boolean autoRefresh = true;
    public boolean closed;

    public SpotsController(Activity activity, ActivityBinding host, ThemeColors settings,
                           UiPoster scheduler, SettingsStore preferenceCache,
                           RadioOperatingController preferencesStore, HistoryImporter units,
                           SpaceWeatherMonitor spotsStore, TerrainCacheManager spotsStoreAlt) {
        this.activity = activity;
        this.host = host;
        this.settings = settings;
        this.scheduler = scheduler;
        this.preferenceCache = preferenceCache;
        this.preferencesStore = preferencesStore;
        this.units = units;
        this.spotsStore = spotsStore;
        this.spotsStoreAlt = spotsStoreAlt;
        this.theme = settings;
        this.context = activity;
        this.controller = preferencesStore;
        this.spaceWeather = spotsStore;
        this.terrainCache = spotsStoreAlt;
        this.buttons = new ButtonStyler(settings, activity.getResources().getDisplayMetrics().density);
        this.spotsHost = new SpotsHost(host.bridge, preferencesStore);
    }

    /** A secondary button of the page, in the theme's colours. */
    public void styleButton(Button button) {
        buttons.styleButton(button, false);
    }

    /**
     * True when the system asks for reduced motion (animator duration scale 0), so the map draws
     * its overlays without animating them.
     */
    public boolean isReducedMotion() {
        return Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) == 0.0f;
    }

    /** A card background: fill with a 1 dp stroke and 8 dp corners. */
    public GradientDrawable createRoundedBackground(int fill, int stroke) {
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(Math.max(1, Math.round(density)), stroke);
        drawable.setCornerRadius(8.0f * density);
        return drawable;
    }

    /** A horizontal row for the page's title and control bars. */
    public LinearLayout createRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    /** A plain single-line label in the page's primary text color. */
    public TextView createLabel(String text) {
        TextView label = new TextView(activity);
        label.setSingleLine(true);
        label.setText(text);
        label.setTextColor(settings.primaryText);
        return label;
    }

    /**
     * A single-line label of the title bar with its icon before the text, both in color, and the
     * description read out for it.
     */
    public TextView createHeaderLabel(int viewId, int iconRes, int color, String text, String description) {
        TextView label = new TextView(activity);
        label.setId(viewId);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setText(text);
        label.setTextColor(color);
        label.setContentDescription(description);
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        label.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 6.0f);
        label.setCompoundDrawablePadding(padding / 2);
        label.setPadding(padding, 0, padding, 0);
        return label;
    }

    /**
     * Adds a menu item that mirrors a panel check box: checked and enabled as the box is. The
     * item's order is its id, so the items keep the order they are added in.
     */
    public static MenuItem addCheckableItem(SubMenu menu, int itemId, int titleRes, CheckBox box) {
        MenuItem item = menu.add(0, itemId, itemId, titleRes);
        item.setCheckable(true);
        item.setChecked(box.isChecked());
        item.setEnabled(box.isEnabled());
        return item;
    }

    /** Asks the stores for fresh data; the panel is redrawn when it arrives. */
    public void refreshSpots() {
        if (closed) {
            return;
        }
        spotsStore.refresh(false);
        updateSpotsPanel();
    }

    /** Forces a refresh of both stores and redraws the panel and the map. */
    public void refreshAll() {
        if (closed) {
            return;
        }
        spotsStore.refresh(true);
        spotsStoreAlt.refresh();
        updateSpotsPanel();
    }

    /** Redraws the shown panel and the map, and keeps the panel's settings in step. */
    public void updateSpotsPanel() {
        SpaceWeatherPanel panel = spotsPanel;
        if (panel != null) {
            panel.pushSettings();
        }
        MapView view = map;
        if (view != null) {
            view.invalidate();
        }
        // The page's refresh redraws its counts, panel and map from the latest lists, on the UI
        // thread (a live monitor's report arrives on its worker).
        Runnable refresh = spotsRefresh;
        if (refresh != null) {
            scheduler.post(refresh);
        }
        // The HF conditions page's panel: the stores' latest state and the spots board at the
        // station, drawn on the UI thread while the panel is the page's.
        SpaceWeatherPanel conditions = pendingPanel;
        if (conditions != null) {
            scheduler.post(() -> {
                if (pendingPanel != conditions) {
                    return;
                }
                long now = Clock.now.getAsLong();
                GeoPoint station = stationLocation(conditions.location);
                conditions.render(spotsStore.snapshot(), spotsStoreAlt.state(), spotsHost.summarize(now, station),
                        station, spotsHost.getCurrentBand(), host.bridge.getCurrentMode(), now);
            });
        }
    }

    /** The GPS fix, else the centre of the station's grid square. */
    public GeoPoint stationLocation(GeoPoint fix) {
        return fix == null ? ActivationUtils.parseGridLocation(host.bridge.activity.settings.grid()) : fix;
    }

    /**
     * Builds the spots page into content: the title bar (band, mode, source counts, space
     * weather, options) over the map, which fills the rest of the height. The space-weather panel
     * of this build is not shown here; it holds the map's display switches that the options menu
     * (ActionClickListener 15) toggles and pushSettings copies to the map.
     */
    public void buildContent(LinearLayout content) {
        // The menu and panel of an earlier build belong to views that are being replaced.
        dismissAll();
        MapView previous = map;
        if (previous != null) {
            previous.release();
        }
        Band band = host.currentBand();
        FtMode mode = host.bridge.getCurrentMode();
        GpsLocation position = host.bridge.activity.clockHolder.clock.clockPrefs.getGpsLocation();
        GeoPoint location = position == null ? null : new GeoPoint(position.latitude, position.longitude);
        SpotsTitleBar titleBar = new SpotsTitleBar(this, band, mode);
        SpaceWeatherPanel panel = new SpaceWeatherPanel(this, band, mode, location);
        // The alerts and radar switches start as the overlay settings were saved.
        FlagPair overlays = (FlagPair) preferencesStore.listener;
        panel.alertsCheck.setChecked(overlays.first);
        panel.radarCheck.setChecked(overlays.second);
        TileBitmapCache tiles = new TileBitmapCache(activity.getApplicationContext());
        MapView view = AdifParser.createMapView(activity, tiles, units, panel.radarCheck.isChecked());
        // The offline tile cache of this map: tiles around the GPS position downloaded over Wi-Fi.
        MapCacheManager offlineTiles = new MapCacheManager(activity, tiles, units, new TaskSupplier(12, host),
                new ActionConsumer3(9, new LogForwarder(host, 0)));
        offlineTiles.start();
        ((Button) titleBar.optionsButton).setOnClickListener(new ActionClickListener(this, titleBar, panel, 15));
        // The refresh draws the title bar's counts, the takeoff card, the panel and the map from
        // the spot lists, the live monitor's reports and the loaders' latest results, which their
        // handlers keep in weather and terrain. It stops drawing once the page is dismissed.
        AtomicBoolean active = new AtomicBoolean(true);
        AtomicReference weather = new AtomicReference();
        AtomicReference terrain = new AtomicReference();
        TakeoffGaugeView takeoff = new TakeoffGaugeView(activity, settings);
        String grid = host.bridge.activity.settings.grid();
        StationUpdateTask refresh = new StationUpdateTask(this, active, grid, location, titleBar, view, takeoff, panel,
                weather, terrain, 2);
        spotsRefresh = refresh;
        // The NWS alerts (the activity's presenter, shown on the map through alertSink) and the
        // radar poll of this build; alertsOn and radarOn hold what was last applied. The switches
        // save the setting first and apply it when the save went through; the minute refresh
        // applies a setting changed elsewhere. Refresh and status act on both.
        NwsAlertPresenter alerts = host.bridge.activity.locationCache;
        boolean[] alertsOn = {false};
        boolean[] radarOn = {false};
        AtomicReference nwsAlert = new AtomicReference();
        AtomicReference radarState = new AtomicReference();
        DispatchingConsumer3 alertSink = new DispatchingConsumer3(this, active, alertsOn, nwsAlert, view, 4);
        PollTask radar = new PollTask(view, tiles, radarState);
        panel.alertsCheck.setOnCheckedChangeListener(new CheckedChangeHandler(panel,
                new WeatherOverlaySaveListener(spotsHost, active, alertsOn, alerts, alertSink, nwsAlert, view)));
        ServiceRefs services = new ServiceRefs(preferencesStore.taskRunner, preferencesStore, null);
        panel.radarCheck.setOnCheckedChangeListener(new CheckedChangeHandler(panel, (enabled, done) ->
                ((TaskRunner) preferencesStore.taskRunner).submit("weather-overlay-save",
                        new OverlaySaveWork(services, true, enabled), new OverlaySaveCompletion(services, true, enabled,
                                new DispatchingConsumer2(this, active, radarOn, enabled, radar, done)), null)));
        panel.refreshButton.setOnClickListener(new ClickAction(0, new OperatorTaskRunnable(alertsOn, alerts, radar, 27)));
        panel.statusButton.setOnClickListener(new ClickAction(0, new OperatorTaskRunnable(this, radarState, nwsAlert, 28)));
        CheckBoxSyncTask overlaySync = new CheckBoxSyncTask(this, active, panel, alertsOn, alerts, alertSink, nwsAlert,
                view, radarOn, radar, refresh);
        dismissAction = () -> {
            active.set(false);
            scheduler.cancelTask(overlaySync);
            radar.stop();
            offlineTiles.close();
            alerts.reset();
            spotsRefresh = null;
            spotsStore.clear();
            spotsStoreAlt.clear();
        };
        content.addView((View) titleBar.root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(takeoff, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the map fill the space below the title bar.
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        map = view;
        spotsPanel = panel;
        // The space weather and the terrain at the GPS fix, else at the station's grid.
        new DeferredTask3(this, weather, stationLocation(location), false, terrain).run();
        updateSpotsPanel();
        overlaySync.run();
    }

    public void dismissOptionsMenu() {
        PopupMenu menu = optionsMenu;
        optionsMenu = null;
        if (menu != null) {
            menu.dismiss();
        }
    }

    /** Closes everything the page shows over itself, and the panel of an earlier build. */
    public void dismissAll() {
        dismissOptionsMenu();
        Runnable action = dismissAction;
        dismissAction = null;
        if (action != null) {
            action.run();
        }
    }

    /**
     * Attaches the HF conditions page to the space-weather store and to the terrain cache at the
     * station, which start their fetches; each result redraws the panel.
     */
    public void requestSpots() {
        if (closed) {
            return;
        }
        StateListenerAdapter listener = new StateListenerAdapter(this);
        spotsStore.attach(listener);
        SpaceWeatherPanel panel = pendingPanel;
        spotsStoreAlt.attach(stationLocation(panel == null ? null : panel.location), listener);
    }

    /** Stops the refreshes and lets go of the page's views. */
    public void close() {
        closed = true;
        autoRefresh = false;
        dismissAll();
        scheduledRefresh = null;
        pendingPanel = null;
        spotsPanel = null;
        MapView view = map;
        if (view != null) {
            view.release();
        }
        map = null;
        spotsStore.close();
        spotsStoreAlt.close();
    }
}

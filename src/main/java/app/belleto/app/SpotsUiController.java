/*
 * Builds the spot dialogs: a live PSKReporter view fed by an MQTT client and redrawn every second,
 * and one-off POTA and SOTA tables. All data, station fields, styling and dialog display come
 * through the Host interface, so the controller itself keeps only the activity, palette, scheduler
 * and the currently open map. In the PSKReporter dialog, the spinner, reconnect button, repeating
 * refresh task and client callbacks share atomic flags and references created for that dialog.
 * Dismissing the dialog clears them, stops the client and cancels the refresh, and every client
 * callback is posted through the scheduler and ignored once the dialog is gone.
 */
package app.belleto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class SpotsUiController {
  /**
   * Supplies everything the controller reads or changes outside its own views; upsertPskSpot
   * returns the spot list after merging one spot, and that returned list is what gets rendered.
   */
  interface Host {
    String stationCallsign();
    String stationGrid();
    void persistStationFields();
    DigitalMode selectedMode();
    int windowMinutes();
    void setWindowMinutes(int value);
    List<PskReporterSpot> currentPskSpots();
    List<PskReporterSpot> upsertPskSpot(PskReporterSpot s);
    List<PotaSpot> currentPotaSpots();
    List<SotaSpot> currentSotaSpots();
    String activityFilterText();
    long lastPotaPollMillis();
    long lastSotaPollMillis();
    CheckBox uploadCheckBox();
    AlertDialog showPanelDialog(String title, LinearLayout content);
    void showSettings();
    void diagnostic(String msg);
    void append(String msg);
    void styleButton(Button b, Tone tone);
    void styleSpinner(Spinner s);
    void styleDialog(AlertDialog d);
  }

  enum Tone { PRIMARY }

  /**
   * Delay between redraws of the PSKReporter dialog, so the summary and map are refreshed even
   * when no new spot arrives.
   */
  private static final long REFRESH_MILLIS = 1000L;

  private final Activity activity;
  private final UiPalette ui;
  private final Host host;
  private final UiTaskScheduler scheduler;
  /**
   * Map of the PSKReporter dialog currently open, or null; dismiss clears it only if it is still
   * that dialog's map, so a newer dialog's map is not dropped.
   */
  private PskReporterWebMapView activeMap;

  SpotsUiController(Activity activity, UiPalette ui, Host host, UiTaskScheduler scheduler) {
    this.activity = activity;
    this.ui = ui;
    this.host = host;
    this.scheduler = scheduler;
  }

  PskReporterWebMapView activeMapForTest() {
    return activeMap;
  }

  /**
   * Saves the station fields first so the callsign and grid read next reflect them; an empty
   * callsign opens settings instead of a dialog. Otherwise it builds the panel, renders once,
   * connects, shows the dialog and starts the one-second refresh loop.
   */
  void showPskReporter() {
    host.persistStationFields();
    String callsign = host.stationCallsign().trim().toUpperCase(Locale.US);
    if (callsign.isEmpty()) {
      host.showSettings();
      return;
    }
    String grid = host.stationGrid().trim().toUpperCase(Locale.US);
    DigitalMode mode = host.selectedMode();
    LinearLayout c = verticalPanel(10, 8);
    TextView summary = largeValueLabel("Spots for " + callsign);
    c.addView(summary);
    TextView map = label("");
    map.setTextColor(ui.mutedText);

    TextView status = label("Connecting\u2026");
    status.setTextColor(ui.mutedText);
    status.setSingleLine(true);
    status.setEllipsize(TextUtils.TruncateAt.END);

    // Latest spot list; the periodic render and each incoming spot both replace it.
    AtomicReference<List<PskReporterSpot>> currentSpotsRef =
        new AtomicReference<>(host.currentPskSpots());
    LinearLayout timeRow = horizontalPanel();
    TextView timeLabel = label("Time");
    timeLabel.setTypeface(Typeface.DEFAULT_BOLD);
    timeRow.addView(timeLabel, new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT));
    Spinner timeSpinner = new Spinner(activity);
    ArrayAdapter<String> adapter =
        new LargeTextAdapter(new ArrayList<String>(Arrays.asList(
            "1m", "5m", "15m", "30m", "60m")));
    timeSpinner.setAdapter(adapter);
    host.styleSpinner(timeSpinner);
    // Puts the spinner on the stored window before its listener is attached; a stored 30, for
    // example, selects position 3.
    selectWindow(timeSpinner, host.windowMinutes());
    timeRow.addView(timeSpinner, new LinearLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.WRAP_CONTENT));

    PskReporterWebMapView mapView = new PskReporterWebMapView(activity);
    mapView.setId(R.id.spots_map);
    activeMap = mapView;

    Button reconnect = new Button(activity);
    reconnect.setText(R.string.reconnect);
    host.styleButton(reconnect, Tone.PRIMARY);
    reconnect.setVisibility(View.GONE);

    // Per-dialog state shared by the listeners, refresh task and client callbacks; dialogActive
    // turns false on dismiss and turns every later callback into a no-op.
    AtomicBoolean dialogActive = new AtomicBoolean(true);
    AtomicBoolean streamConnected = new AtomicBoolean(false);
    AtomicReference<PskReporterMqttClient> clientRef = new AtomicReference<>();

    Runnable refreshMap = () -> {
      List<PskReporterSpot> spots = host.currentPskSpots();
      currentSpotsRef.set(spots);
      renderPskSpots(callsign, mode, host.windowMinutes(), grid,
          spots, summary, map, mapView);
    };
    AtomicReference<Runnable> refreshTaskRef = new AtomicReference<>();

    Runnable connect = () -> startStream(callsign, mode, grid, summary, map,
        status, mapView, reconnect, currentSpotsRef, clientRef, streamConnected, dialogActive);

    // One-element arrays let the listeners below call the render and connect runnables through a
    // final reference.
    Runnable[] render = new Runnable[] {refreshMap};
    Runnable[] connectRunnable = new Runnable[] {connect};

    timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int next = windowMinutesAt(position);
        // Reacts only to a real change, so a reported initial selection of the stored window does
        // nothing; a stored value not in the list (say 10) shows as 15m, and if that selection is
        // reported, 15 is written back.
        if (next != host.windowMinutes()) {
          host.setWindowMinutes(next);
          render[0].run();
          // The live status text contains the window, so it is rewritten only while the stream is
          // up; offline text is left alone.
          if (streamConnected.get()) {
            status.setText(activity.getString(R.string.live_mode_minutes,
                mode.label, host.windowMinutes()));
          }
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    reconnect.setOnClickListener(view -> connectRunnable[0].run());
    c.addView(timeRow);
    c.addView(reconnect);
    c.addView(mapView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(460)));

    // Draws the spots already held before connecting, so the dialog is not blank while the client
    // starts.
    render[0].run();
    connectRunnable[0].run();

    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Spots")
        .setView(c)
        .setPositiveButton("Done", null)
        .create();
    // Teardown: marks the dialog inactive, releases the map, takes the upload checkbox back out of
    // the button bar, stops the client and removes the pending refresh. getAndSet(null) makes each
    // stop or removal happen at most once.
    dialog.setOnDismissListener(done -> {
      dialogActive.set(false);
      if (activeMap == mapView) {
        activeMap = null;
      }
      detach(host.uploadCheckBox());
      PskReporterMqttClient existing = clientRef.getAndSet(null);
      if (existing != null) existing.stop();
      Runnable refresh = refreshTaskRef.getAndSet(null);
      if (refresh != null) {
        scheduler.remove(refresh);
      }
    });
    // The upload checkbox is added only once the dialog is shown, because the positive button and
    // its bar exist only after show.
    dialog.setOnShowListener(shown -> {
      host.styleDialog(dialog);
      addUploadControl(dialog);
    });
    dialog.show();
    // Redraws and reposts itself every REFRESH_MILLIS; once dialogActive is false it stops
    // reposting, and dismiss also removes the copy already queued.
    Runnable refresh = new Runnable() {
      @Override public void run() {
        if (!dialogActive.get()) return;
        render[0].run();
        scheduler.postDelayed(this, REFRESH_MILLIS);
      }
    };
    refreshTaskRef.set(refresh);
    scheduler.postDelayed(refresh, REFRESH_MILLIS);
    host.styleDialog(dialog);
  }

  /**
   * Shows a snapshot of the held POTA spots as a header plus one row per spot, or a line naming
   * the activity filter when there are none; the table is not refreshed while open.
   */
  void showPota() {
    List<PotaSpot> spots = host.currentPotaSpots();
    LinearLayout c = spotPanel("POTA", spots.size(), host.lastPotaPollMillis());
    if (spots.isEmpty()) {
      c.addView(empty("No active " + host.activityFilterText() + " POTA spots."));
    } else {
      c.addView(potaHeader());
      for (PotaSpot s : spots) {
        c.addView(potaRow(s));
      }
    }
    host.showPanelDialog("POTA Spots", c);
  }

  /**
   * Same layout as showPota, built from the held SOTA spots.
   */
  void showSota() {
    List<SotaSpot> spots = host.currentSotaSpots();
    LinearLayout c = spotPanel("SOTA", spots.size(), host.lastSotaPollMillis());
    if (spots.isEmpty()) {
      c.addView(empty("No active " + host.activityFilterText() + " SOTA spots."));
    } else {
      c.addView(sotaHeader());
      for (SotaSpot s : spots) {
        c.addView(sotaRow(s));
      }
    }
    host.showPanelDialog("SOTA Spots", c);
  }

  /**
   * Heading shared by the POTA and SOTA panels with count, filter and poll age; a last poll time
   * of zero or below is shown as not refreshed.
   */
  private LinearLayout spotPanel(String service, int count, long lastPollMillis) {
    LinearLayout c = verticalPanel(10, 8);
    c.addView(largeValueLabel(service + " Spots: " + count + " \u00b7 " + host.activityFilterText()));
    TextView status = label(lastPollMillis <= 0L
        ? "Not refreshed yet"
        : "Refreshed " + ageText(lastPollMillis) + " ago");
    status.setTextColor(ui.mutedText);
    c.addView(status);
    return c;
  }

  private TextView empty(String text) {
    TextView v = label(text);
    v.setTextColor(ui.mutedText);
    v.setPadding(dp(2), dp(14), dp(2), dp(8));
    return v;
  }

  /**
   * Replaces any running client: the old one is stopped and the UI reset to connecting, with
   * reconnect hidden and disabled so a tap cannot start a second connect while this one is
   * pending.
   */
  private void startStream(String callsign, DigitalMode mode, String grid,
                            TextView summary, TextView map, TextView status,
                            PskReporterWebMapView mapView, Button reconnect,
                            AtomicReference<List<PskReporterSpot>> currentSpots,
                            AtomicReference<PskReporterMqttClient> clientRef,
                            AtomicBoolean streamConnected, AtomicBoolean dialogActive) {
    PskReporterMqttClient existing = clientRef.getAndSet(null);
    if (existing != null) existing.stop();
    streamConnected.set(false);
    reconnect.setEnabled(false);
    reconnect.setVisibility(View.GONE);
    status.setText(R.string.connecting);
    host.diagnostic("PSKReporter MQTT connect: callsign=" + callsign
        + " mode=" + mode.label);

    PskReporterMqttClient client = new PskReporterMqttClient(
        callsign, mode,
        new PskReporterMqttClient.Listener() {
          // Subscribed: marks the stream live, shows mode and window, and keeps reconnect hidden.
          @Override public void onConnected(String topic) {
            scheduler.run(() -> {
              if (!dialogActive.get()) return;
              streamConnected.set(true);
              reconnect.setEnabled(true);
              reconnect.setVisibility(View.GONE);
              status.setText(activity.getString(
                  R.string.live_mode_minutes, mode.label, host.windowMinutes()));
              host.diagnostic("PSKReporter MQTT subscribed: " + topic);
            });
          }

          @Override public void onSpot(PskReporterSpot spot) {
            scheduler.run(() -> {
              if (!dialogActive.get()) return;
              // Merges the spot through the host and renders the returned list at once rather than
              // waiting for the next refresh tick.
              List<PskReporterSpot> spots = host.upsertPskSpot(spot);
              currentSpots.set(spots);
              String snr = "";
              // The SNR suffix is added only for a spot with a reading; otherwise the status text
              // ends after the window.
              if (spot != null && spot.snrDb != null) {
                snr = " / SNR " + spot.snrText();
              }
              status.setText(activity.getResources().getQuantityString(R.plurals.live_spots, spots.size(), spots.size(),
                  host.windowMinutes(), snr));
              renderPskSpots(callsign, mode, host.windowMinutes(), grid,
                  spots, summary, map, mapView);
            });
          }

          // Errors and closes both mark the stream down and show reconnect; only an error changes
          // the status text and logs the message.
          @Override public void onError(String message) {
            scheduler.run(() -> {
              if (!dialogActive.get()) return;
              streamConnected.set(false);
              reconnect.setEnabled(true);
              reconnect.setVisibility(View.VISIBLE);
              status.setText(R.string.offline_reconnect);
              host.append("PSKReporter MQTT failed: " + message);
            });
          }

          @Override public void onClosed() {
            scheduler.run(() -> {
              if (!dialogActive.get()) return;
              streamConnected.set(false);
              reconnect.setEnabled(true);
              reconnect.setVisibility(View.VISIBLE);
            });
          }
        });
    // Stored before start so a dismiss or reconnect during startup can still find and stop it.
    clientRef.set(client);
    client.start();
  }

  /**
   * The heading plural is chosen by spot count and the detail plural by window minutes; the map is
   * reloaded with the station grid and the palette's night setting.
   */
  private void renderPskSpots(String callsign, DigitalMode mode, int window, String grid,
                              List<PskReporterSpot> spots, TextView summary, TextView map,
                              PskReporterWebMapView mapView) {
    summary.setText(activity.getResources().getQuantityString(R.plurals.heard_by_stations, spots.size(), callsign, spots.size()));
    map.setText(activity.getResources().getQuantityString(
        R.plurals.spot_map_detail, window, mode.label, window,
        countLocated(spots), snrSummary(spots)));
    mapView.loadMap(spots, grid, ui.night);
  }

  /**
   * Moves the host's upload checkbox into the button bar at index 0 with weight 1, so it fills the
   * space left of Done. Does nothing if the button, the checkbox or a LinearLayout bar is missing;
   * the checkbox is detached first because a view can have only one parent.
   */
  private void addUploadControl(AlertDialog dialog) {
    Button done = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    CheckBox checkbox = host.uploadCheckBox();
    if (done == null || checkbox == null || !(done.getParent() instanceof LinearLayout)) {
      return;
    }
    LinearLayout bar = (LinearLayout) done.getParent();
    detach(checkbox);
    checkbox.setTextSize(11);
    checkbox.setSingleLine(true);
    checkbox.setEllipsize(TextUtils.TruncateAt.END);
    checkbox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    checkbox.setContentDescription(activity.getString(R.string.upload_psk_reporter));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    bar.addView(checkbox, 0, params);
  }

  private LinearLayout potaHeader() {
    LinearLayout row = tableRow();
    row.setPadding(0, dp(10), 0, dp(4));
    row.addView(cell("Call", .8f, true));
    row.addView(cell("Park", 1.8f, true));
    row.addView(cell("Freq", .9f, true));
    row.addView(cell("Age", .7f, true));
    row.addView(cell("Comments", 1.5f, true));
    return row;
  }

  /**
   * Folds mode into the frequency cell: 14.074 and FT8 give "14.074 FT8", an empty frequency gives
   * "FT8", an empty mode leaves the frequency. Weights must match potaHeader so columns line up.
   */
  private LinearLayout potaRow(PotaSpot s) {
    LinearLayout row = tableRow();
    row.setPadding(0, dp(3), 0, dp(3));
    String freq = s.frequency;
    if (!s.mode.isEmpty()) freq = freq.isEmpty() ? s.mode : freq + " " + s.mode;
    row.addView(cell(s.activator, .8f, false));
    row.addView(cell(potaText(s), 1.8f, false));
    row.addView(cell(freq, .9f, false));
    row.addView(cell(ageText(s.spotTimeMillis), .7f, false));
    row.addView(cell(s.comments, 1.5f, false));
    return row;
  }

  private LinearLayout sotaHeader() {
    LinearLayout row = tableRow();
    row.setPadding(0, dp(10), 0, dp(4));
    row.addView(cell("Call", .8f, true));
    row.addView(cell("Summit", 1.8f, true));
    row.addView(cell("Freq", .9f, true));
    row.addView(cell("Age", .7f, true));
    row.addView(cell("Comments", 1.5f, true));
    return row;
  }

  /**
   * Same as potaRow but the mode comes from displayMode(); weights must match sotaHeader.
   */
  private LinearLayout sotaRow(SotaSpot s) {
    LinearLayout row = tableRow();
    row.setPadding(0, dp(3), 0, dp(3));
    String freq = s.frequency;
    String mode = s.displayMode();
    if (!mode.isEmpty()) freq = freq.isEmpty() ? mode : freq + " " + mode;
    row.addView(cell(s.activator, .8f, false));
    row.addView(cell(sotaText(s), 1.8f, false));
    row.addView(cell(freq, .9f, false));
    row.addView(cell(ageText(s.spotTimeMillis), .7f, false));
    row.addView(cell(s.comments, 1.5f, false));
    return row;
  }

  private LinearLayout verticalPanel(int horizontalDp, int verticalDp) {
    LinearLayout c = new LinearLayout(activity);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
    c.setBackgroundColor(ui.dialogBackground);
    return c;
  }

  private LinearLayout horizontalPanel() {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  private LinearLayout tableRow() {
    return horizontalPanel();
  }

  /**
   * Zero width with a weight makes cells split the row by weight, so header and data rows align
   * when given the same weights; null or empty text shows "-".
   */
  private TextView cell(String text, float weight, boolean header) {
    TextView v = label(text == null || text.isEmpty() ? "-" : text);
    v.setTextSize(header ? 12 : 11);
    v.setSingleLine(true);
    v.setEllipsize(TextUtils.TruncateAt.END);
    v.setTextColor(header ? ui.mutedText : ui.text);
    v.setTypeface(header ? Typeface.DEFAULT_BOLD : Typeface.MONOSPACE);
    v.setPadding(dp(3), dp(2), dp(3), dp(2));
    v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    return v;
  }

  private TextView label(String text) {
    TextView v = new TextView(activity);
    v.setText(text == null ? "" : text);
    v.setTextColor(ui.text);
    return v;
  }

  private TextView largeValueLabel(String text) {
    TextView v = label(text);
    v.setTextSize(18);
    v.setTypeface(Typeface.DEFAULT_BOLD);
    v.setSingleLine(true);
    return v;
  }

  /**
   * Zero or negative times show "-"; a spot time in the future is clamped to zero age, which
   * compactDuration shows as "1s".
   */
  private String ageText(long spotMillis) {
    if (spotMillis <= 0) return "-";
    return compactDuration(Math.max(0, System.currentTimeMillis() - spotMillis));
  }

  /**
   * Rounds up at both steps and never shows zero: 0 ms gives "1s", 59 001 ms rounds to 60 s and
   * gives "1m", 61 000 ms gives 61 s and "2m".
   */
  private static String compactDuration(long millis) {
    long seconds = Math.max(1, (millis + 999) / 1000);
    if (seconds < 60) return seconds + "s";
    return ((seconds + 59) / 60) + "m";
  }

  /**
   * Reference then park name, with a space only when both are present.
   */
  private static String potaText(PotaSpot s) {
    StringBuilder b = new StringBuilder(s.reference);
    if (!s.parkName.isEmpty()) {
      if (b.length() > 0) b.append(' ');
      b.append(s.parkName);
    }
    return b.toString();
  }

  private static String sotaText(SotaSpot s) {
    StringBuilder b = new StringBuilder(s.reference());
    if (!s.summitDetails.isEmpty()) {
      if (b.length() > 0) b.append(' ');
      b.append(s.summitDetails);
    }
    return b.toString();
  }

  private static int countLocated(List<PskReporterSpot> spots) {
    int count = 0;
    for (PskReporterSpot spot : spots) {
      if (spot != null && spot.hasLocation()) count++;
    }
    return count;
  }

  /**
   * Skips null spots and spots without SNR; readings -5, 3 and -10 give best +3 and average
   * round(-12 / 3) = -4, shown as " / SNR best +3 avg -4". Returns empty when no spot has a
   * reading.
   */
  private static String snrSummary(List<PskReporterSpot> spots) {
    int count = 0;
    int total = 0;
    int best = Integer.MIN_VALUE;
    if (spots != null) {
      for (PskReporterSpot spot : spots) {
        if (spot == null || spot.snrDb == null) continue;
        count++;
        total += spot.snrDb.intValue();
        best = Math.max(best, spot.snrDb.intValue());
      }
    }
    if (count == 0) return "";
    // Math.round sends halves upward, so a total of -7 over 2 spots (-3.5) averages to -3.
    int avg = Math.round(total / (float) count);
    return " / SNR best " + String.format(Locale.US, "%+d", best)
        + " avg " + String.format(Locale.US, "%+d", avg);
  }

  private int dp(int value) {
    return DisplayUtils.dp(activity, value);
  }

  /**
   * Spinner adapter that applies the palette and 16sp text to the closed view and to drop-down
   * rows; drop-down rows also get a 44dp minimum height.
   */
  private final class LargeTextAdapter extends ArrayAdapter<String> {
    LargeTextAdapter(List<String> timeWindows) {
      super(activity, android.R.layout.simple_spinner_item, timeWindows);
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView view = (TextView) super.getView(position, convertView, parent);
      style(view);
      return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      TextView view = (TextView) super.getDropDownView(position, convertView, parent);
      style(view);
      view.setMinHeight(dp(44));
      return view;
    }

    private void style(TextView view) {
      view.setTextSize(16);
      view.setGravity(Gravity.CENTER_VERTICAL);
      view.setTextColor(ui.text);
      view.setBackgroundColor(ui.inputBackground);
      view.setPadding(dp(8), dp(6), dp(8), dp(6));
    }
  }

  /**
   * Must stay in the same order as the spinner labels, since positions map straight to these
   * values.
   */
  private static final int[] WINDOW_MINUTES = {1, 5, 15, 30, 60};
  /**
   * Positions outside the list fall back to 15 minutes.
   */
  private static int windowMinutesAt(int position) {
    return position >= 0 && position < WINDOW_MINUTES.length
        ? WINDOW_MINUTES[position]
        : 15;
  }

  /**
   * Selects the position holding the given minutes, or position 2 (15m) when the value is not one
   * of the choices.
   */
  private static void selectWindow(Spinner spinner, int minutes) {
    int selected = 2;
    for (int i = 0; i < WINDOW_MINUTES.length; i++) {
      if (WINDOW_MINUTES[i] == minutes) {
        selected = i;
        break;
      }
    }
    spinner.setSelection(selected);
  }

  private static void detach(View v) {
    DisplayUtils.detach(v);
  }
}

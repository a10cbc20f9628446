/*
 * Bundles helpers for several separate parts of the logging app into one class: each constructor
 * fills store, settings and sessionKey with different objects, and each method casts those fields
 * to the types it needs, so a method works only on an instance built by the matching constructor
 * and otherwise fails with ClassCastException. The parts covered are a UTC date/time editor for a
 * contact, QRZ credential storage and callbook lookup, recording of decode batches against a
 * station tracker, POTA and SOTA spot filtering and indexing, queries on the park catalog
 * database, small view factories, and a runner for startup initializers that resolves their
 * dependencies. In the QRZ form, sessionKey caches the login session as a String, guarded by this
 * object's monitor, and an empty string means a fresh login is needed. The QRZ, LoTW and PSK forms
 * reach the host activity through settings, whose host and monitor fields give UI posting,
 * logging, messages, clock and network checks.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.os.Bundle;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.PotaCatalogDatabase_Impl;
import app.belleto.app.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

public final class LogbookRepository implements MessageChannel {
   public static volatile LogbookRepository instance;
   public static final Object LOCK = new Object();
   /**
    * Its meaning depends on the constructor: an EditText for the date, a SpotCache, an
    * unmodifiable list, a StationTracker, the Activity, the catalog database, a SettingsStore, the
    * initialized-component map, or an AtomicReference.
    */
   public final Object store;
   /**
    * Also depends on the constructor: the time EditText, a MessageLog, a list, a DecodeRecorder,
    * ThemeColors, an AppSettings, a catalog adapter, a MessageSession, the discovered-initializer
    * set or a callsign String.
    */
   public final Object settings;
   /**
    * Despite its name, this holds a QRZ session String only in the SettingsStore form; other forms
    * put the editor layout, a StationTracker, a ButtonStyler, a DecodeAnnotator, a Context or a
    * RadioLogger here.
    */
   public Object sessionKey;
   /** The catalog database, for callers that run their own statements; set only by the catalog form. */
   public Object database;
   /** The park-row insert adapter of the catalog form; settings holds its state-row adapter. */
   public Object cache;
   /** The three lists, or the three values, of the forms built from three parts. */
   public Object first;
   public Object second;
   public Object third;

   /**
    * Builds the contact-time editor: sessionKey receives the vertical layout, store the date field
    * and settings the time field, so callers read both fields back through those two members.
    */
   public LogbookRepository(Activity activity, ThemeColors palette, QsoEntry entry, FieldBinder binder) {
      LinearLayout layout = new LinearLayout(activity);
      sessionKey = layout;
      layout.setOrientation(LinearLayout.VERTICAL);
      TextView heading = new TextView(activity);
      heading.setText(R.string.logbook_contact_established_utc);
      heading.setTextColor(palette.primaryText);
      layout.addView(heading);
      int timeSource = entry.timeSource;
      long startedAt = entry.startedAt;
      int showTime;
      // A timeSource of 1 leaves both fields blank for the user to fill in; any other value
      // pre-fills them from startedAt.
      if (timeSource != 1) {
         showTime = 1;
      } else {
         showTime = 0;
      }
      store = new EditText(activity);
      ((TextView) store).setSingleLine(true);
      ((TextView) store).setHint(R.string.logbook_contact_date_hint);
      ((TextView) store).setText(showTime != 0 ? DateFormats.format(DateFormats.dateFormatter, startedAt) : "");
      // Each field goes to the binder before it is wrapped in a row, so the binder can attach
      // listeners or state while the field is still unattached.
      binder.accept(store);
      layout.addView(createLabeledRow(activity, palette, "Date (UTC)", (EditText) store));
      settings = new EditText(activity);
      ((TextView) settings).setSingleLine(true);
      ((TextView) settings).setHint(R.string.logbook_contact_time_hint);
      ((TextView) settings).setText(showTime != 0 ? DateFormats.format(DateFormats.colonTimeFormatter, startedAt) : "");
      binder.accept(settings);
      layout.addView(createLabeledRow(activity, palette, "Time (UTC)", (EditText) settings));
      TextView help = new TextView(activity);
      help.setText(R.string.logbook_contact_established_help);
      help.setTextColor(palette.secondaryText);
      layout.addView(help);
   }

   /**
    * Turns a QRZ login result into an exception when it lacks a session key or carries an error.
    * The message is chosen in order: the error text if present, then the server message, then a
    * fixed default. For example, an empty key with an error "Invalid password" throws
    * IOException("Invalid password"), and an empty key with an empty error and empty message
    * throws the default text.
    */
   public static void requireQrzSession(DecoderCore result) {
      try {
         String error = (String) result.error;
         if (((String) result.sessionKey).isEmpty() || !error.isEmpty()) {
            String message = (String) result.message;
            throw new IOException(error.isEmpty()
                  ? !message.isEmpty() ? message : "QRZ authentication did not return a session key." : error);
         }
      } catch (Throwable thrown) {
         // The catch covers the IOException thrown just above and rethrows it unchanged, so
         // callers get the checked exception without this method declaring it.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * True only when the given device matches the rig by name and exactly one device in the list
    * matches. The device itself counts only if it is in the list: two matching entries give false,
    * and a matching device absent from a list with one other match still gives true because that
    * other entry counts once. A null device or a non-matching one returns false at once.
    */
   public static boolean isOnlyMatchingDevice(RigModel rig, AudioDeviceInfo device, List devices) {
      if (device != null && RigAudioProfiles.matchesRadio(rig, AlignmentWindow.deviceName(device))) {
         int matches = 0;
         for (AudioDeviceInfo candidate : (List<AudioDeviceInfo>) devices) {
            if (candidate != null && RigAudioProfiles.matchesRadio(rig, AlignmentWindow.deviceName(candidate))) {
               matches++;
            }
         }
         if (matches == 1) {
            return true;
         }
      }
      return false;
   }

   /**
    * Builds a horizontal row with a bold caption taking 40 percent of the width and the field
    * taking 60 percent. Zero widths combined with the 0.4 and 0.6 weights make the split
    * proportional.
    */
   public static LinearLayout createLabeledRow(Activity activity, ThemeColors palette, String label, EditText field) {
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      // Each row is tagged by its label, for example "qso-contact-time-row:Date (UTC)", so the
      // date and time rows carry distinct tags.
      row.setTag("qso-contact-time-row:".concat(label));
      TextView title = new TextView(activity);
      title.setText(activity.getString(R.string.logbook_label_value_caption, label));
      title.setTextColor(palette.secondaryText);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4F);
      row.addView(title, labelParams);
      LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6F);
      row.addView(field, fieldParams);
      return row;
   }

   /**
    * Needs settings to be HostLinks whose host is the MainActivityBridge; the runnable is handed
    * to postToUi on that bridge.
    */
   public void runOnHost(Runnable runnable) {
      ((MainActivityBridge) ((HostLinks) settings).host).postToUi(runnable);
   }

   /** Same as runOnHost, under the name the LoTW backup and review tasks use. */
   public void postOnHandler(Runnable task) {
      runOnHost(task);
   }

   /** Same as runOnHost, under the name the LoTW backup import uses. */
   public void runOnUi(Runnable task) {
      runOnHost(task);
   }

   /** Same as publish, under the name the LoTW backup import uses. */
   public void trace(String message) {
      publish(message);
   }

   /**
    * Activity form: store is the Activity and settings the palette. The two zero paddings and the
    * 48 dp value are converted to pixels at this screen's density before reaching the adapter.
    */
   public StyledSpinnerAdapter createRadioAdapter(ArrayList items) {
      return new StyledSpinnerAdapter((Activity) store, items, (ThemeColors) settings, dpToPx(0), dpToPx(0), dpToPx(48), false, true);
   }

   /**
    * Catalog form: runs a ParkSearchQuery on the database in store through DatabaseExecutor and
    * returns its result as a List.
    */
   public List findParks(int kind, long since, String query) {
      return (List) DatabaseExecutor.run((PotaCatalogDatabase_Impl) store, true, false, new ParkSearchQuery(kind, since, query));
   }

   /**
    * Returns the cached QRZ session, or logs in and caches the new key. The network login runs
    * outside the monitor so other threads are not blocked during the request. If two threads find
    * the cache empty together, both log in and the key stored last is kept. A failed login throws
    * through requireQrzSession and leaves the cache empty.
    */
   public String getSessionKey(QrzCredentials credentials) {
      // Requires sessionKey to be a String, as set by the SettingsStore constructor. An empty
      // string means no cached session.
      synchronized (this) {
         if (!((String) sessionKey).isEmpty()) {
            return (String) sessionKey;
         }
      }
      DecoderCore result = Frame.qrzLoginRequest(credentials.username, credentials.password);
      requireQrzSession(result);
      String key;
      synchronized (this) {
         key = (String) result.sessionKey;
         sessionKey = key;
      }
      return key;
   }

   /**
    * Returns 1 when credentials are stored and active is true, 3 when they are stored and active
    * is false, and 2 when no usable credentials are stored.
    */
   public int getCredentialStatus(boolean active) {
      synchronized (this) {
         if (hasCredentials()) {
            return active ? 1 : 3;
         }
      }
      return 2;
   }

   /**
    * Catalog form: reads the catalog state row with a DatabaseQuery3 job on the database in store.
    */
   public PotaCatalogState loadSummary() {
      return (PotaCatalogState) DatabaseExecutor.run((PotaCatalogDatabase_Impl) store, true, false, new DatabaseQuery3(9));
   }

   /** The catalog state row, or null before the first catalog was stored. */
   public LastSessionRecord loadFirstRecord() {
      return LastSessionRecord.of(loadSummary());
   }

   /** The catalog now in use; its id is the park generation to read. */
   public LastSessionRecord latestCatalog() {
      return loadFirstRecord();
   }

   /**
    * countParks, listParks and findPark delegate to countSince, findRecent and findReference,
    * passing the catalog generation as the since value.
    */
   public int countParks(long generation) {
      return countSince(generation);
   }

   public List listParks(long generation) {
      return findRecent(generation);
   }

   public PotaPark findPark(long generation, String reference) {
      return findReference(generation, reference);
   }

   /**
    * Builds a bold, single-line, end-ellipsized label with the icon drawn at its start and tinted
    * to the primary text color. The background starts transparent.
    */
   public TextView createIconButton(int iconRes, String description) {
      TextView button = createTextView("");
      button.setTextSize(16.0F);
      button.setTypeface(Typeface.DEFAULT_BOLD);
      button.setSingleLine(true);
      button.setEllipsize(TextUtils.TruncateAt.END);
      ThemeColors palette = (ThemeColors) this.settings;
      button.setTextColor(palette.primaryText);
      button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      button.setPadding(dpToPx(3), 0, dpToPx(3), 0);
      button.setBackgroundColor(0);
      button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
      button.setCompoundDrawablePadding(dpToPx(3));
      button.setCompoundDrawableTintList(ColorStateList.valueOf(palette.primaryText));
      button.setContentDescription(description);
      button.setClickable(true);
      button.setFocusable(true);
      TypedValue outValue = new TypedValue();
      // When the theme resolves the borderless selectable background to a real resource, that
      // resource replaces the transparent background to give touch feedback. A resourceId of 0
      // means the attribute resolved to a plain value, so the transparent background is kept.
      if (((Activity) store).getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)) {
         int resourceId = outValue.resourceId;
         if (resourceId != 0) {
            button.setBackgroundResource(resourceId);
         }
      }
      return button;
   }

   /**
    * Starts from createIconButton and then overrides the layout for tight spaces: no minimum
    * width, 2 dp of start padding against 10 dp of end padding, and 4 dp between the icon and the
    * text.
    */
   public TextView createCompactIconButton(int iconRes, String description) {
      TextView button = createIconButton(iconRes, description);
      button.setTextSize(16.0F);
      button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      button.setMinWidth(0);
      button.setPadding(dpToPx(2), 0, dpToPx(10), 0);
      button.setCompoundDrawablePadding(dpToPx(4));
      return button;
   }

   /**
    * Maps the role to a ButtonStyler style: roles 1, 3 and 4 keep their own number, and every
    * other role, such as 0 or 2, becomes style 2. sessionKey must hold the ButtonStyler, as the
    * Activity, palette and styler constructor sets it.
    */
   public void styleButton(Button button, int role) {
      int style = 1;
      if (role != 1) {
         style = 3;
         if (role != 3) {
            style = 4;
            if (role != 4) {
               style = 2;
            }
         }
      }
      ((ButtonStyler) sessionKey).apply(button, style);
   }

   /**
    * Validates the credentials by logging in before anything is stored, so a rejected username or
    * password never reaches the settings. The password is cut to 512 characters and the username
    * is limited by SettingsStore. Only after a successful login is the password encrypted with
    * AES/GCM under the app's QRZ key and stored as Base64 text together with its IV.
    */
   public QrzCredentials storeQrzCredentials(String username, String password) throws GeneralSecurityException {
      String cleanUsername = SettingsStore.limitShortText(username);
      if (password.length() > 512) {
         password = password.substring(0, 512);
      }
      if (!cleanUsername.isEmpty() && !password.isEmpty()) {
         DecoderCore result = Frame.qrzLoginRequest(cleanUsername, password);
         requireQrzSession(result);
         SettingsStore config = (SettingsStore) this.store;
         synchronized (config) {
            String storedUsername = SettingsStore.limitShortText(cleanUsername);
            if (password.length() > 512) {
               password = password.substring(0, 512);
            }
            // Repeats the emptiness check on the stored values while holding the settings lock, in
            // case limitShortText shortens the username to nothing.
            if (storedUsername.isEmpty() || password.isEmpty()) {
               throw new GeneralSecurityException("QRZ username and password are required.");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE. GCM draws a fresh IV on each init, which is why the
            // IV is stored next to the ciphertext; decryption needs both.
            cipher.init(1, SettingsStore.getQrzXmlCredentialKey());
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Base64 flag 2 is NO_WRAP, which keeps each encoded value on a single line without
            // line breaks.
            config.commitQrzCallbookCredentials(new QrzCallbookWrite(storedUsername, Base64.encodeToString(encrypted, 2),
                  Base64.encodeToString(cipher.getIV(), 2)), "saved");
         }
         // The session from the validating login is cached, so the next lookup does not log in
         // again.
         synchronized (this) {
            sessionKey = (String) result.sessionKey;
         }
         return new QrzCredentials(5, (String) result.account, (String) result.message);
      }
      // Reached when the cleaned username or the password is empty; Failures.raise reports the
      // error, and the null return follows it.
      Failures.raise("QRZ username and password are required.");
      return null;
   }

   @Override
   public void publish(String message) {
      ((MainActivityBridge) ((HostLinks) settings).host).logInfoToFile(message);
   }

   @Override
   public String takeMessage() {
      // Returns the callsign from the SettingsStore held in sessionKey.
      return ((SettingsStore) sessionKey).getCallsign();
   }

   @Override
   public boolean isReady() {
      // Asks the NetworkProbe in the host links whether the network is currently available.
      return ((NetworkProbe) ((HostLinks) settings).monitor).isAvailable();
   }

   @Override
   public boolean submit(Runnable task, String message) {
      // Background work of the LoTW screen: the store is the screen's scoped tasks, which its other
      // readers submit to directly.
      return ((ScopedTasks) store).submit(task, message);
   }

   /**
    * Shows the message to the user through the host bridge; publish only writes it to the log
    * file.
    */
   @Override
   public void reject(String message) {
      ((MainActivityBridge) ((HostLinks) settings).host).showMessage(message);
   }

   /**
    * Catalog form: runs a DatabaseJob with the given since value on the database in store and
    * returns the parks it finds.
    */
   public List findRecent(long since) {
      return (List) DatabaseExecutor.run((PotaCatalogDatabase_Impl) store, true, false, new DatabaseJob(7, since));
   }

   /**
    * Recorder form: store is the StationTracker, settings the DecodeRecorder and sessionKey the
    * annotator. The tracker always receives the batch first. If the tracker does not accept the
    * batch, the outcome keeps the update with no write, no alert, no reference and no summaries.
    * Locks are taken recorder first and tracker second, so any other code that holds both must
    * take them in that same order.
    */
   public DecodeOutcome recordDecodes(DecodeBatch batch, DecodeSource source, String myCall, boolean watch) {
      synchronized ((DecodeRecorder) this.settings) {
         DecodeOutcome outcome;
         synchronized ((StationTracker) store) {
            TrackerUpdate update = ((StationTracker) store).update(batch, myCall, watch);
            if (((StationTracker) store).accepts(batch)) {
               // This summary is captured before the batch is written and the time is marked; the
               // last argument of the outcome is read afterwards, so the caller receives a
               // before-and-after pair. The summary is null when the recorder is not tracking.
               StationSummary summary = ((DecodeRecorder) this.settings).isTracking()
                     ? ((DecodeRecorder) this.settings).stationFor(batch.mode) : null;
               DecodeRecorder recorder = (DecodeRecorder) this.settings;
               // A null source is tagged "UNKNOWN". The annotated copy is what reaches the writer,
               // while the tracker and the alert checks use the raw batch.
               DecodeBatch annotated = ((DecodeAnnotator) sessionKey).annotate(batch, source == null ? "UNKNOWN" : source.name());
               boolean noAlert;
               boolean written;
               synchronized (recorder) {
                  boolean closed = recorder.closed;
                  noAlert = false;
                  // A closed recorder skips the write and reports written as false; the time is
                  // still marked and the alert and reference are still computed.
                  if (closed) {
                     written = false;
                  } else {
                     recorder.ensureOpen();
                     written = recorder.writer.append(annotated, recorder.currentSession());
                  }
               }
               ((DecodeRecorder) this.settings).markTime(batch.time);
               // An alert requires both the watch flag and a decode from a watched station that is
               // not ignored or already worked.
               boolean alert = watch && hasWatchedStation(batch) ? true : noAlert;
               String reference = findActivationReference(batch, myCall);
               return new DecodeOutcome(update, written, alert, reference, summary,
                     ((DecodeRecorder) this.settings).summaryFor(batch.mode));
            }
            outcome = new DecodeOutcome(update, false, false, "", null, null);
         }
         return outcome;
      }
   }

   /**
    * The decode decision of a received window for the QSO under way (the SpotTracker form: store is
    * the QsoQueueManager, settings the QsoSession): the partner's newest decode in the window, if it
    * was heard.
    */
   public DecodeDecision buildDecision(SpotWindow window, SlotKind stage, String fccMatchId, boolean complete) {
      String partner = ((QsoSession) settings).callsign();
      Candidate reply = partnerDecode(window, partner);
      // The decode count is 0 when there is no window or the window has no spot list; otherwise it
      // counts every spot in the window, not just the partner's.
      int count = window == null || window.spots == null ? 0 : window.spots.size();
      return new DecodeDecision(stage, fccMatchId, partner, reply, count, complete);
   }

   /**
    * The contact record of the QSO partner heard in the window, as LikelihoodTracker.begin builds
    * one: its call, the window's mode and band, the decode's SNR as the score (rounded, and as the
    * base score), "FCC" confidence when the window carries an FCC match id, and the decode text as
    * the features. Null when no QSO is under way or the partner is not in the window.
    */
   public QsoRecord createContactRecord(SpotWindow window, String fccMatchId) {
      String partner = ((QsoSession) settings).callsign();
      Candidate decode = partnerDecode(window, partner);
      if (decode == null) {
         return null;
      }
      // Math.round rounds halves upward, so an SNR of -7.5 becomes -7 and 3.5 becomes 4. The
      // window cannot be null here, because partnerDecode returns null for a null window.
      int snr = (int) Math.round(decode.snr);
      boolean matched = fccMatchId != null && !fccMatchId.isEmpty();
      return new QsoRecord(partner, window.mode, window.band, snr, snr, matched ? "FCC" : null,
            decode.text, window.startedMillis);
   }

   /** The partner's newest decode in the window; null for no partner or no such decode. */
   private static Candidate partnerDecode(SpotWindow window, String partner) {
      if (window == null || window.spots == null || partner == null || partner.isEmpty()) {
         return null;
      }
      Candidate newest = null;
      for (Candidate decode : window.spots) {
         if (decode != null && decode.callsign != null && BelletoUtils.callsignsMatch(decode.callsign, partner)
               && (newest == null || decode.timestamp >= newest.timestamp)) {
            newest = decode;
         }
      }
      return newest;
   }

   /**
    * Rebuilds the tracker's POTA index and then its SOTA index from the current spot cache. Both
    * passes use the same tracker from sessionKey, and store must be the SpotCache. Spots are
    * collected under the cache lock before the tracker lock is taken, so the two locks are never
    * held together here. Each pass increases revision by one, so a full refresh raises it by two.
    */
   public void refreshSpots(long now) {
      StationTracker tracker = (StationTracker) this.sessionKey;
      ArrayList potaSpots = collectPotaSpots(now);
      synchronized (tracker) {
         // Old index entries and per-station spots are cleared before the rebuild, so a station
         // whose spot expired or left the band ends up with no spot.
         tracker.revision += 1L;
         tracker.potaByCall.clear();
         Iterator iterator = tracker.stations.values().iterator();
         while (iterator.hasNext()) {
            ((TrackedStation) iterator.next()).potaSpot = null;
         }
         int size = potaSpots.size();
         int index = 0;
         while (index < size) {
            Object item = potaSpots.get(index);
            index++;
            PotaSpot spot = (PotaSpot) item;
            if (spot != null && spot.isActive(now)) {
               String call = StationTracker.normalize(spot.activator);
               LinkedHashMap byCall = tracker.potaByCall;
               if (!call.isEmpty()) {
                  PotaSpot existing = (PotaSpot) byCall.get(call);
                  // For each normalized call the newest spot is kept; ties go to the later spot.
                  // For example, spots for K1ABC at 100 and then 90 leave the 100 spot in place.
                  if (existing == null || spot.spottedAt >= existing.spottedAt) {
                     byCall.put(call, spot);
                  }
               }
               // The alternate callsign is indexed in the same map under the same newest-wins
               // rule. An empty normalized alternate skips only that second entry.
               String altCall = StationTracker.normalize(spot.altCallsign());
               LinkedHashMap altByCall = tracker.potaByCall;
               if (altCall.isEmpty()) {
                  continue;
               }
               PotaSpot existing = (PotaSpot) altByCall.get(altCall);
               if (existing != null && spot.spottedAt < existing.spottedAt) {
                  continue;
               }
               altByCall.put(altCall, spot);
            }
         }
         // After indexing, every tracked station is refreshed against the new maps and stale
         // stations are pruned as of now.
         for (TrackedStation station : (Collection<TrackedStation>) tracker.stations.values()) {
            tracker.refresh(station, station.callsign);
         }
         tracker.prune(now);
      }
      // The SOTA pass mirrors the POTA pass above but fills sotaByCall and the stations' sotaSpot
      // fields.
      StationTracker sotaTracker = (StationTracker) this.sessionKey;
      ArrayList sotaSpots = collectSotaSpots(now);
      synchronized (sotaTracker) {
         sotaTracker.revision += 1L;
         sotaTracker.sotaByCall.clear();
         Iterator iterator = sotaTracker.stations.values().iterator();
         while (iterator.hasNext()) {
            ((TrackedStation) iterator.next()).sotaSpot = null;
         }
         int size = sotaSpots.size();
         int index = 0;
         while (index < size) {
            Object item = sotaSpots.get(index);
            index++;
            SotaSpot spot = (SotaSpot) item;
            if (spot != null && spot.isActive(now)) {
               String call = StationTracker.normalize(spot.activator);
               LinkedHashMap byCall = sotaTracker.sotaByCall;
               if (!call.isEmpty()) {
                  SotaSpot existing = (SotaSpot) byCall.get(call);
                  if (existing == null || spot.spottedAt >= existing.spottedAt) {
                     byCall.put(call, spot);
                  }
               }
               String altCall = StationTracker.normalize(spot.altCallsign());
               LinkedHashMap altByCall = sotaTracker.sotaByCall;
               if (altCall.isEmpty()) {
                  continue;
               }
               SotaSpot existing = (SotaSpot) altByCall.get(altCall);
               if (existing != null && spot.spottedAt < existing.spottedAt) {
                  continue;
               }
               altByCall.put(altCall, spot);
            }
         }
         for (TrackedStation station : (Collection<TrackedStation>) sotaTracker.stations.values()) {
            sotaTracker.refresh(station, station.callsign);
         }
         sotaTracker.prune(now);
      }
   }

   /**
    * Catalog form: looks up one park by reference code with a DatabaseTask on the database in
    * store.
    */
   public PotaPark findReference(long since, String code) {
      return (PotaPark) DatabaseExecutor.run((PotaCatalogDatabase_Impl) store, true, false, new DatabaseTask(2, since, code));
   }

   /**
    * Writes an all-null credential record tagged "removed" and empties the cached session, so the
    * next lookup has to log in with new credentials. Locks this object first and the settings
    * second, the same order hasCredentials uses.
    */
   public synchronized void clearCredentials() {
      SettingsStore config = (SettingsStore) this.store;
      synchronized (config) {
         config.commitQrzCallbookCredentials(new QrzCallbookWrite(null, null, null), "removed");
      }
      sessionKey = "";
   }

   /**
    * True only when stored credentials load with both a non-empty username and a non-empty
    * password. A security or runtime failure while loading or decrypting counts as no credentials,
    * and an empty username breaks out of the check with false.
    */
   public synchronized boolean hasCredentials() {
      SettingsStore config = (SettingsStore) this.store;
      boolean usable;
      synchronized (config) {
         usable = false;
         check: {
            boolean passwordEmpty;
            try {
               // loadCredentials may throw GeneralSecurityException without declaring it
               if (false) {
                  throw (GeneralSecurityException) null;
               }
               QrzCredentials credentials = config.loadQrzXmlCredentials();
               if (credentials.username.isEmpty()) {
                  break check;
               }
               passwordEmpty = credentials.password.isEmpty();
            } catch (GeneralSecurityException | RuntimeException e) {
               return usable;
            }
            if (!passwordEmpty) {
               usable = true;
            }
         }
      }
      return usable;
   }

   /**
    * Catalog form: counts parks with a DatabaseJob for the given since value and unboxes the
    * Integer result.
    */
   public int countSince(long since) {
      return (Integer) DatabaseExecutor.run((PotaCatalogDatabase_Impl) store, true, false, new DatabaseJob(5, since));
   }

   /**
    * Spot form: returns the active POTA spots whose mode label equals the current mode and whose
    * frequency lies inside the current band, edges included. A null band or mode in the cache
    * gives an empty list.
    */
   public ArrayList collectPotaSpots(long now) {
      SpotCache cache = (SpotCache) this.store;
      ArrayList matches = new ArrayList<>();
      synchronized (cache.lock) {
         // The first pass collects the keys of removal markers, so a removal hides every spot with
         // the same key anywhere in the list, including spots that come before the marker.
         HashSet removedKeys = new HashSet<>();
         ArrayList spots = (ArrayList) cache.potaSpots;
         int size = spots.size();
         int index = 0;
         int scan = 0;
         while (scan < size) {
            Object item = spots.get(scan);
            scan++;
            PotaSpot spot = (PotaSpot) item;
            if (spot != null && spot.isRemoved()) {
               removedKeys.add(spot.key());
            }
         }
         ArrayList candidates = (ArrayList) cache.potaSpots;
         int candidateCount = candidates.size();
         while (index < candidateCount) {
            Object item = candidates.get(index);
            index++;
            PotaSpot spot = (PotaSpot) item;
            if (spot != null && !removedKeys.contains(spot.key()) && spot.isActive(now)) {
               Band band = (Band) cache.band;
               FtMode mode = (FtMode) cache.mode;
               if (band != null && mode != null && spot.mode.equals(mode.label)) {
                  long frequency = spot.frequency();
                  if (frequency >= band.lowerEdge && frequency <= band.upperEdge) {
                     matches.add(spot);
                  }
               }
            }
         }
      }
      return matches;
   }

   /**
    * Returns the active SOTA spots that fall inside the current band and fit the current mode.
    * Unlike the POTA list, there is no pass for removal markers.
    */
   public ArrayList collectSotaSpots(long now) {
      SpotCache cache = (SpotCache) this.store;
      ArrayList matches = new ArrayList<>();
      synchronized (cache.lock) {
         ArrayList spots = (ArrayList) cache.sotaSpots;
         int size = spots.size();
         int index = 0;
         while (index < size) {
            Object item = spots.get(index);
            index++;
            SotaSpot spot = (SotaSpot) item;
            if (spot != null && spot.isActive(now)) {
               Band band = (Band) cache.band;
               FtMode mode = (FtMode) cache.mode;
               String spotMode = spot.mode;
               if (band != null && mode != null) {
                  long frequency = spot.frequency();
                  if (frequency >= band.lowerEdge && frequency <= band.upperEdge) {
                     // A spot with a known digital mode must equal the current mode. Otherwise its
                     // mode must be DATA, DIGITAL or DIGI, the case of FT2 on a band without an
                     // alternate frequency is excluded, and the spot must lie within 3000 of that
                     // mode's dial frequency; for example, dial plus 2500 matches and dial plus
                     // 3500 does not.
                     FtMode spotDigitalMode = spot.digitalMode();
                     // Spots without a known digital mode match only generic data modes near the dial frequency
                     if (spotDigitalMode != null ? spotDigitalMode == mode
                           : ("DATA".equals(spotMode) || "DIGITAL".equals(spotMode) || "DIGI".equals(spotMode))
                           && ((mode == FtMode.FT2 && band.altFrequency == null ? 0 : 1) != 0
                           && Math.abs(frequency - band.dialFrequency(mode)) <= 3000L)) {
                        matches.add(spot);
                     }
                  }
               }
            }
         }
      }
      return matches;
   }

   /**
    * Startup form: settings is the discovered-class set, store the initialized map and sessionKey
    * the application context. Each metadata key whose value equals the androidx_startup string is
    * loaded as a class name and kept only if it implements StartupInitializer. Every discovered
    * class is then initialized. The set persists across calls, but classes already in the map are
    * skipped, so none is created twice. Null metadata does nothing.
    */
   public void discoverInitializers(Bundle metadata) {
      HashSet discovered = (HashSet) this.settings;
      String startupValue = ((Context) this.sessionKey).getString(R.string.androidx_startup);
      if (metadata != null) {
         try {
            HashSet initializing = new HashSet<>();
            for (String key : metadata.keySet()) {
               if (startupValue.equals(metadata.getString(key, null))) {
                  Class<StartupInitializer> initializerType = StartupInitializer.class;
                  Class component = Class.forName(key);
                  if (initializerType.isAssignableFrom(component)) {
                     discovered.add(component);
                  }
               }
            }
            for (Class component : (HashSet<Class>) discovered) {
               initializeComponent(component, initializing);
            }
         } catch (ClassNotFoundException e) {
            // A listed class that cannot be loaded aborts discovery with a StartupFailure wrapping
            // the ClassNotFoundException.
            throw new StartupFailure(e);
         }
      }
   }

   /**
    * Creates the component after its dependencies, depth first. The initializing set holds the
    * chain currently being built, which is how a cycle is detected: with A depending on B and B
    * depending on A, initializing B meets A still in the set and throws. Any failure in a
    * dependency surfaces wrapped in StartupFailure. Each result is stored in the map by class.
    */
   public void initializeComponent(Class component, HashSet initializing) {
      HashMap initialized = (HashMap) this.store;
      boolean tracing = Trace.isEnabled();
      try {
         if (tracing) {
            // Trace refuses section names longer than 127 characters.
            String section = component.getSimpleName();
            Trace.beginSection(section.length() <= 127 ? section : section.substring(0, 127));
         }
         if (initializing.contains(component)) {
            String message = "Cannot initialize " + component.getName() + ". Cycle detected.";
            throw new IllegalStateException(message);
         }
         if (!initialized.containsKey(component)) {
            initializing.add(component);
            try {
               // Initializers are created through their declared no-argument constructor, so each
               // StartupInitializer needs one.
               StartupInitializer initializer = (StartupInitializer) component.getDeclaredConstructor(null).newInstance(null);
               List dependencies = initializer.dependencies();
               if (!dependencies.isEmpty()) {
                  for (Class dependency : (List<Class>) dependencies) {
                     if (!initialized.containsKey(dependency)) {
                        initializeComponent(dependency, initializing);
                     }
                  }
               }
               Object result = initializer.create((Context) this.sessionKey);
               // The component leaves the in-progress set only after create succeeds, and its
               // result is then recorded as initialized.
               initializing.remove(component);
               initialized.put(component, result);
            } catch (Throwable e) {
               throw new StartupFailure(e);
            }
         } else {
            initialized.get(component);
         }
      } finally {
         Trace.endSection();
      }
   }

   /**
    * Converts dp to whole pixels with the activity's display density, rounding to the nearest
    * pixel; at density 2.625, 3 dp is 7.875 and becomes 8 px.
    */
   public int dpToPx(int dp) {
      return Math.round(dp * ((Activity) store).getResources().getDisplayMetrics().density);
   }

   /**
    * True at the first decode whose callsign, normalized, is on the watch list and is neither
    * ignored nor already worked. An empty or null batch gives false. The tracker lock is held for
    * each single check, not across the whole loop.
    */
   public boolean hasWatchedStation(DecodeBatch batch) {
      if (batch != null && !batch.decodes.isEmpty()) {
         for (Candidate decode : (List<Candidate>) batch.decodes) {
            String callsign = decode.callsign;
            if (callsign != null) {
               StationTracker tracker = (StationTracker) this.store;
               int watched;
               synchronized (tracker) {
                  watched = !tracker.isIgnored(callsign) && !tracker.isWorked(callsign)
                        && tracker.watchList.contains(StationTracker.normalize(callsign)) ? 1 : 0;
               }
               if (watched != 0) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Returns the park code of the first decode that ends an exchange, is addressed to myCall and
    * comes from a station whose tracked reference parses. Returns an empty string when no decode
    * qualifies or the batch is null.
    */
   public String findActivationReference(DecodeBatch batch, String myCall) {
      if (batch != null) {
         for (Candidate decode : (List<Candidate>) batch.decodes) {
            if (MessageType.classify(decode).endsExchange() && Callsigns.same(myCall, decode.recipient)) {
               StationTracker tracker = (StationTracker) this.store;
               String callsign = decode.callsign;
               ParkReference reference;
               synchronized (tracker) {
                  reference = ParkReference.parse(tracker.referenceFor(callsign));
               }
               if (reference != null) {
                  return reference.code;
               }
            }
         }
      }
      return "";
   }

   /**
    * Queries parks inside a latitude and longitude box and truncates the result to limit entries.
    * The copy into a new list detaches it from the query result that subList would otherwise view.
    */
   public List findInBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude, int limit, long since) {
      // Bounds whose west edge lies east of their east edge cross the antimeridian (mode 1).
      List parks = (List) DatabaseExecutor.run((PotaCatalogDatabase_Impl) store, true, false,
            new ParkQuery(minLatitude, maxLatitude, minLongitude, maxLongitude, minLongitude <= maxLongitude ? 0 : 1, since));
      return parks.size() <= limit ? parks : new ArrayList<>(parks.subList(0, limit));
   }

   /**
    * Base label for the factory methods: 12 sp primary-colored text, no font padding, 2 dp padding
    * on each side and no click sound.
    */
   public TextView createTextView(String text) {
      TextView view = new TextView((Activity) store);
      view.setSoundEffectsEnabled(false);
      view.setText(text);
      view.setTextSize(12.0F);
      view.setTextColor(((ThemeColors) settings).primaryText);
      view.setIncludeFontPadding(false);
      view.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
      return view;
   }

   /**
    * Builds the logbook entry a late final message completes, or null. It needs a batch the
    * tracker accepts and a decode addressed to myCall of type RRR, RR73 or 73. The sending station
    * must have a suspended draft in the same mode with details. The decode is replayed in a fresh
    * assembler restored from those details, and the first decode that completes it produces the
    * entry. The tracker lock is held for the whole build.
    */
   public QsoEntry buildLateCompletion(DecodeBatch batch, String myCall) {
      if (((StationTracker) this.store).accepts(batch)) {
         StationTracker tracker = (StationTracker) this.store;
         synchronized (tracker) {
            if (batch != null && !batch.decodes.isEmpty()) {
               String normalizedCall = StationTracker.normalize(myCall);
               for (Candidate decode : (List<Candidate>) batch.decodes) {
                  if (decode.callsign != null && Callsigns.same(normalizedCall, decode.recipient)) {
                     // Decodes of any other message type are skipped, so only exchange-ending
                     // messages can complete a QSO here.
                     MessageType type = MessageType.classify(decode);
                     if ((type != MessageType.RRR && type != MessageType.RR73 && type != MessageType.SEVENTY_THREE ? 0 : 1) == 0) {
                        continue;
                     }
                     TrackedStation station = tracker.find(decode.callsign);
                     QsoDraft draft;
                     if (station == null) {
                        draft = null;
                     } else {
                        draft = station.draft();
                     }
                     // Only a suspended QSO in the same mode can be completed by this late decode
                     if (draft != null && draft.state == QsoState.SUSPENDED && draft.mode == decode.mode && draft.details != null) {
                        QsoAssembler assembler = new QsoAssembler();
                        // The assembler is rebuilt from the draft on every try, so the preview
                        // never changes the stored draft; a decode that does not complete it moves
                        // the loop on to the next decode.
                        assembler.restore(draft.details);
                        assembler.accept(new DecodeBatch(decode.mode, decode.time, "late-completion-preview", Collections.singletonList(decode),
                              null), false);
                        if (!assembler.isComplete()) {
                           continue;
                        }
                        String receivedReport = assembler.receivedReport;
                        long decodeTime = decode.time;
                        String programName = draft.programName;
                        ActivationProgram program = draft.program;
                        List references = draft.references;
                        boolean draftFlag = draft.flag;
                        ProgramFlags flags;
                        if (program == null) {
                           flags = new ProgramFlags(false, false, false);
                        } else {
                           flags = new ProgramFlags(false, true, false);
                        }
                        if (ActivationProgram.POTA.equals(program)) {
                           ActivityKind defaultKind = ActivityKind.NORMAL;
                        } else if (ActivationProgram.SOTA.equals(program)) {
                           ActivityKind defaultKind = ActivityKind.NORMAL;
                        } else {
                           ActivityKind defaultKind = ActivityKind.NORMAL;
                        }
                        String normalizedProgram = OperatorUtils.cleanReference(program == null ? "NORMAL" : programName);
                        List programReferences;
                        if (program == null) {
                           programReferences = Collections.EMPTY_LIST;
                        } else {
                           ArrayList unique = new ArrayList<>();
                           AbstractCollection seen = new LinkedHashSet<>();
                           if (references != null) {
                              for (ActivityReference reference : (List<ActivityReference>) references) {
                                 if (reference == null) {
                                    continue;
                                 }
                                 // References are deduplicated by program id and code, joined with
                                 // the unit separator character so codes from different programs
                                 // cannot collide. The first occurrence is kept.
                                 if (seen.add(new StringBuilder(reference.program.id).append('\u001f').append(reference.code)
                                       .toString())) {
                                    unique.add(reference);
                                 }
                              }
                           }
                           unique.sort(Comparator.comparingInt(new IntKeyExtractor(1)));
                           int size = unique.size();
                           int index = 0;
                           Object candidate;
                           // The primary program must appear among the references; if none
                           // matches, an IllegalArgumentException aborts the whole build instead
                           // of returning null.
                           do {
                              if (index >= size) {
                                 throw new IllegalArgumentException("Primary activation program requires a matching reference");
                              }
                              candidate = unique.get(index);
                              index++;
                           } while (!program.equals(((ActivityReference) candidate).program));
                           ArrayList copy = new ArrayList<>(unique.size());
                           int copySize = unique.size();
                           int copyIndex = 0;
                           while (copyIndex < copySize) {
                              Object item = unique.get(copyIndex);
                              copyIndex++;
                              Objects.requireNonNull(item);
                              copy.add(item);
                           }
                           programReferences = Collections.unmodifiableList(copy);
                        }
                        if (program != null) {
                           ArrayList codes = new ArrayList<>();
                           for (ActivityReference reference : (List<ActivityReference>) programReferences) {
                              if (program.equals(reference.program)) {
                                 codes.add(reference.code);
                              }
                           }
                           String.join(", ", codes);
                        }
                        ActivationProgram.POTA.equals(program);
                        if (program != null) {
                           boolean required = flags.required;
                        }
                        if (program != null) {
                           boolean enabled = flags.enabled;
                        }
                        if (program != null) {
                           boolean pending = flags.pending;
                        }
                        // The station is non-null here because a non-null draft came from it.
                        String stationCall = station.callsign;
                        long startedAt = draft.startedAt;
                        // The end time is never earlier than the start; a decode time before
                        // startedAt makes the contact end at its start.
                        long endedAt = Math.max(startedAt, decode.time);
                        FtMode mode = draft.mode;
                        long frequency = draft.frequency;
                        String theirGrid = assembler.theirGrid;
                        String sentReport = assembler.sentReport;
                        String theirName = draft.details.name;
                        ActivityKind activity = draft.activity;
                        String activityProgramName = draft.programName;
                        String referenceList = draft.referenceList;
                        String potaReference;
                        if (station.hasPotaSpot(decodeTime)) {
                           potaReference = station.potaSpot.reference;
                        } else {
                           potaReference = "";
                        }
                        String sotaSummit;
                        if (station.hasSotaSpot(decodeTime)) {
                           sotaSummit = station.sotaSpot.summit();
                        } else {
                           sotaSummit = "";
                        }
                        boolean potaActivator = station.isPotaActivator(decodeTime);
                        boolean sotaActivator = station.isSotaActivator(decodeTime);
                        String potaLocator = station.hasPotaSpot(decodeTime) ? station.potaSpot.locator : "";
                        String theirLocation = draft.details.location;
                        boolean pairedFlag = draft.flag;
                        String entryId = UUID.randomUUID().toString();
                        RadioMode logMode;
                        // Only FT4, FT2 and FT8 can be logged; any other draft mode throws
                        // "Digital mode is required."
                        if (mode == FtMode.FT4) {
                           logMode = RadioMode.FT4;
                        } else if (mode == FtMode.FT2) {
                           logMode = RadioMode.FT2;
                        } else {
                           if (mode != FtMode.FT8) {
                              throw new IllegalArgumentException("Digital mode is required.");
                           }
                           logMode = RadioMode.FT8;
                        }
                        ActivationProgram activityProgram;
                        if (activity == null) {
                           activityProgram = null;
                        } else {
                           activityProgram = activity.program;
                        }
                        QrzCredentials modeInfo;
                        if (logMode == RadioMode.OTHER) {
                           modeInfo = new QrzCredentials(1, "UNKNOWN", "");
                        } else {
                           modeInfo = QrzCredentials.fromOperatingMode(logMode);
                        }
                        String myLocator = "";
                        // A random UUID gives every preview a new entry id, so two previews of the
                        // same contact do not share an id.
                        String id = QsoEntry.normalizeId(entryId);
                        String cleanCall = QsoEntry.clean(stationCall);
                        long endTime = Math.max(startedAt, endedAt > 0L ? endedAt : startedAt);
                        String bandText = QsoEntry.clean("");
                        Band band = Band.parse(bandText);
                        String bandName = band == null ? bandText : band.name;
                        String cleanGrid = QsoEntry.clean(theirGrid);
                        String cleanLocation = QsoEntry.clean(theirLocation);
                        String cleanReceived = QsoEntry.clean(receivedReport);
                        String cleanSent = QsoEntry.clean(sentReport);
                        String clearedNotes = QsoEntry.clean("");
                        String clearedComment = QsoEntry.clean("");
                        String clearedContest = QsoEntry.clean("");
                        String clearedQslVia = QsoEntry.clean("");
                        String cleanName = QsoEntry.clean(theirName);
                        if (activity == null) {
                           ActivityKind defaultKind = ActivityKind.NORMAL;
                        }
                        QsoEntry.clean(activityProgram == null ? "NORMAL" : activityProgramName);
                        String activityRefs = activityProgram == null ? "" : OperatorUtils.normalizeReference(referenceList);
                        if (ActivationProgram.POTA.equals(activityProgram)) {
                           myLocator = CompletionEvent.normalizeGrid("");
                        }
                        // Their POTA reference and locator come from a spot only while that spot
                        // is current at the decode time; otherwise both are empty strings.
                        String potaRefs = OperatorUtils.normalizeReference(potaReference);
                        String potaGrid = CompletionEvent.normalizeGrid(potaLocator);
                        String sotaRefs = QsoEntry.clean(sotaSummit);
                        // A station counts as a POTA or SOTA activator either from its live flag
                        // or from a non-empty reference, so either source alone is enough.
                        boolean isPota = potaActivator || !potaRefs.isEmpty();
                        boolean isSota = sotaActivator || !sotaRefs.isEmpty();
                        List myReferences;
                        if (activityProgram == null) {
                           myReferences = Collections.EMPTY_LIST;
                        } else {
                           ArrayList collected = new ArrayList<>();
                           myReferences = collected;
                           ArrayList parts = OperatorUtils.parseCallsigns(activityRefs);
                           int size = parts.size();
                           int index = 0;
                           int order = 0;
                           while (index < size) {
                              Object part = parts.get(index);
                              index++;
                              String code = (String) part;
                              // Own references are numbered in the order they appear in the
                              // activity reference text, starting at 0.
                              collected.add(new LoggedReference(1, activityProgram, code, "", myLocator, order));
                              order++;
                           }
                        }
                        QsoEntry.orderReferences(1, myReferences);
                        ArrayList theirReferences = new ArrayList<>();
                        ArrayList potaParts = OperatorUtils.parseCallsigns(potaRefs);
                        int potaCount = potaParts.size();
                        int potaIndex = 0;
                        int order = 0;
                        while (potaIndex < potaCount) {
                           Object part = potaParts.get(potaIndex);
                           potaIndex++;
                           String code = (String) part;
                           theirReferences.add(new LoggedReference(2, ActivationProgram.POTA, code, "", potaGrid, order));
                           order++;
                        }
                        ArrayList sotaParts = OperatorUtils.parseCallsigns(sotaRefs);
                        int sotaCount = sotaParts.size();
                        int sotaIndex = 0;
                        // SOTA numbering continues after the POTA entries, so two park references
                        // numbered 0 and 1 are followed by a summit numbered 2.
                        while (true) {
                           int current = order;
                           if (sotaIndex >= sotaCount) {
                              break;
                           }
                           Object part = sotaParts.get(sotaIndex);
                           sotaIndex++;
                           String code = (String) part;
                           order = current + 1;
                           theirReferences.add(new LoggedReference(2, ActivationProgram.SOTA, code, "", "", current));
                        }
                        List orderedTheirReferences = QsoEntry.orderReferences(2, theirReferences);
                        // The entry is marked as a POTA pair only when the activity is POTA and
                        // the draft's flag is set.
                        boolean potaPair = ActivationProgram.POTA.equals(activityProgram) && pairedFlag;
                        ArrayList loggedReferences = new ArrayList<>();
                        for (ActivityReference reference : (List<ActivityReference>) programReferences) {
                           loggedReferences.add(new LoggedReference(1, LoggedReference.programOf(reference.program), reference.code, reference.name, reference.locator, reference.order));
                        }
                        ActivationProgram pota = ActivationProgram.POTA;
                        // The kind follows the primary program: POTA or SOTA when it is one of
                        // those, NORMAL otherwise, including when there is no program.
                        ActivityKind kind = pota.equals(program) ? ActivityKind.POTA : ActivationProgram.SOTA.equals(program) ? ActivityKind.SOTA : ActivityKind.NORMAL;
                        String programRefText = QsoEntry.joinReferences(program, loggedReferences);
                        String potaRefText = QsoEntry.joinReferences(pota, orderedTheirReferences);
                        String sotaRefText = QsoEntry.joinReferences(ActivationProgram.SOTA, orderedTheirReferences);
                        return new QsoEntry(id, cleanCall, startedAt, endTime, logMode, frequency, cleanGrid, cleanReceived, cleanSent, cleanName, kind, program,
                              normalizedProgram, programRefText, potaRefText, sotaRefText, isPota, isSota, myLocator, potaGrid, cleanLocation, potaPair,
                              loggedReferences, orderedTheirReferences, clearedNotes, clearedContest, clearedQslVia, 0L, 1)
                              .withMode(modeInfo, bandName).withNote(clearedComment);
                     }
                  }
               }
               return null;
            }
            return null;
         }
      }
      return null;
   }

   /**
    * Looks up a station on QRZ using the stored credentials and the cached session, or a fresh
    * one. A callsign that normalizes to empty, or missing credentials, is reported through
    * Failures.raise. Every failure, including network errors and IOExceptions, leaves through
    * sneakyThrow without being wrapped.
    */
   public QrzRecord fetchQrzStation(long time, String callsign) {
      try {
         String normalized = Callsigns.normalize(callsign);
         if (!normalized.isEmpty()) {
            QrzCredentials credentials = ((SettingsStore) store).loadQrzXmlCredentials();
            if (!credentials.username.isEmpty() && !credentials.password.isEmpty()) {
               DecoderCore result = Frame.qrzLookupRequest(time, getSessionKey(credentials), normalized);
               // The error is lowercased with Locale.US so that the session, key and timeout
               // checks match in every device locale.
               String error = ((String) result.error).toLowerCase(Locale.US);
               // An expired session gets one retry with a fresh login
               if (((String) result.sessionKey).isEmpty()
                     && (error.contains("session") || error.contains("key") || error.contains("timeout"))) {
                  synchronized (this) {
                     this.sessionKey = "";
                  }
                  result = Frame.qrzLookupRequest(time, getSessionKey(credentials), normalized);
               }
               // Any error left after the retry is raised with QRZ's own text. A success without a
               // station or with an empty call is turned into an IOException.
               if (((String) result.error).isEmpty()) {
                  QrzRecord station = (QrzRecord) result.station;
                  if (station == null || station.call.isEmpty()) {
                     throw new IOException(((String) result.message).isEmpty() ? "QRZ returned no station information."
                           : (String) result.message);
                  }
                  // QRZ may return a renewed session key with a lookup; a non-empty one replaces
                  // the cached key, and an empty one leaves the cache alone.
                  synchronized (this) {
                     if (!((String) result.sessionKey).isEmpty()) {
                        this.sessionKey = (String) result.sessionKey;
                     }
                  }
                  ((MessageSession) settings).release((QrzRecord) result.station);
                  return (QrzRecord) result.station;
               }
               Failures.raise((String) result.error);
               return null;
            }
            Failures.raise("Validate QRZ credentials first.");
            return null;
         }
         Failures.raise("A station callsign is required.");
         return null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Reads the current time from the host bridge rather than the system clock, so all forms share
    * the host's clock; getCurrentTime delegates here.
    */
   public long hostTime() {
      return ((MainActivityBridge) ((HostLinks) settings).host).now();
   }

   public long getCurrentTime() {
      return hostTime();
   }

   /**
    * Builds a compact counter label starting at "0", in 13 sp secondary-colored bold text, with
    * its icon scaled to 16 dp and tinted to match.
    */
   public TextView createCounterButton(int iconRes, String description) {
      TextView button = createTextView("0");
      button.setTextSize(13.0F);
      button.setTypeface(Typeface.DEFAULT_BOLD);
      button.setSingleLine(true);
      button.setIncludeFontPadding(false);
      ThemeColors palette = (ThemeColors) this.settings;
      button.setTextColor(palette.secondaryText);
      button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      button.setPadding(dpToPx(1), 0, dpToPx(2), 0);
      button.setBackgroundColor(0);
      button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
      // The drawable is set once at its intrinsic size, resized to 16 dp square, and then set
      // again; setCompoundDrawablesRelative keeps the bounds it is given, while the
      // intrinsic-bounds variant would have reset them.
      Drawable drawable = button.getCompoundDrawablesRelative()[0];
      if (drawable != null) {
         drawable.setBounds(0, 0, dpToPx(16), dpToPx(16));
         button.setCompoundDrawablesRelative(drawable, null, null, null);
      }
      button.setCompoundDrawablePadding(dpToPx(2));
      button.setCompoundDrawableTintList(ColorStateList.valueOf(palette.secondaryText));
      button.setContentDescription(description);
      button.setClickable(true);
      button.setFocusable(true);
      TypedValue outValue = new TypedValue();
      if (((Activity) store).getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)) {
         int resourceId = outValue.resourceId;
         if (resourceId != 0) {
            button.setBackgroundResource(resourceId);
         }
      }
      return button;
   }

   /**
    * Spot form: store receives a new, empty SpotCache that collectPotaSpots and collectSotaSpots
    * read, and sessionKey the tracker that refreshSpots rebuilds.
    */
   public LogbookRepository(ClockSupplier clock, StationTracker tracker) {
      store = new SpotCache();
      this.sessionKey = tracker;
      // The PSK Reporter spot messages, which its readers prune and copy as a MessageLog.
      settings = new MessageLog(clock);
   }

   /**
    * Stores unmodifiable copies of the three lists, with null treated as empty, so later changes
    * to the caller's lists do not show through. first, second and third point to the same copies
    * as store, settings and sessionKey.
    */
   public LogbookRepository(List firstItems, List secondItems, List thirdItems) {
      store = Collections.unmodifiableList(new ArrayList<>(firstItems == null ? Collections.EMPTY_LIST : firstItems));
      settings = Collections.unmodifiableList(new ArrayList<>(secondItems == null ? Collections.EMPTY_LIST : secondItems));
      sessionKey = Collections.unmodifiableList(new ArrayList<>(thirdItems == null ? Collections.EMPTY_LIST : thirdItems));
      this.first = store;
      this.second = settings;
      this.third = sessionKey;
   }

   /**
    * Keeps the three values exactly as given, both in the general fields and in first, second and
    * third.
    */
   public LogbookRepository(Object first, Object second, Object third) {
      store = first;
      settings = second;
      sessionKey = third;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   public LogbookRepository(StationTracker tracker, DecodeRecorder recorder, DecodeAnnotator annotator) {
      // The tracker and the recorder must be non-null. The annotator may be null. recordDecodes reads
      // them back as the station tracker, the recorder and the annotator.
      Objects.requireNonNull(tracker);
      this.store = tracker;
      Objects.requireNonNull(recorder);
      this.settings = recorder;
      this.sessionKey = annotator;
   }

   /**
    * Activity form used by the view factories: store is the Activity for context and theme,
    * settings the palette and sessionKey the styler that styleButton calls. A null palette or
    * styler is rejected.
    */
   public LogbookRepository(Activity activity, ThemeColors palette, ButtonStyler buttonStyler) {
      if (palette == null || buttonStyler == null) {
         Checks.fail("Activity, palette, and styles are required.");
         throw null;
      }
      this.store = activity;
      this.settings = palette;
      this.sessionKey = buttonStyler;
   }

   public LogbookRepository(Activity activity, AppSettings appSettings) {
      this.store = activity;
      this.settings = appSettings;
      // The annotator is built from the same app settings, so the decode annotations follow the
      // current configuration.
      sessionKey = new DecodeAnnotator(appSettings);
   }

   public LogbookRepository(PotaCatalogDatabase_Impl database) {
      this.store = database;
      this.database = database;
      // cache inserts the park rows, settings writes the single catalog state row.
      cache = new LruCache2(7);
      settings = new LruCache2(8);
   }

   /**
    * QRZ form: sessionKey starts as an empty string, meaning no session is cached, so the first
    * lookup logs in. store is the settings holding the encrypted credentials, and settings the
    * session that receives fetched stations.
    */
   public LogbookRepository(SettingsStore config, MessageSession cache, SpotSupport client) {
      sessionKey = "";
      this.store = config;
      this.settings = cache;
   }

   public LogbookRepository(Context context) {
      // The application context is kept rather than the one passed in, so the stored context does
      // not tie the instance to a shorter-lived caller such as an activity.
      sessionKey = context.getApplicationContext();
      settings = new HashSet<>();
      store = new HashMap<>();
   }

   // The MQTT handler's layout: the PSK live monitor that owns it, its client reference and callsign.
   public LogbookRepository(RadioLogger monitor, AtomicReference clientRef, String callsign) {
      this.sessionKey = monitor;
      this.store = clientRef;
      this.settings = callsign;
   }

   // Rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast to T lets any Throwable pass a throws clause that callers see as
      // unchecked, so the original exception propagates unchanged. The RuntimeException return
      // type lets call sites write throw sneakyThrow(t).
      throw (T) thrown;
   }
}

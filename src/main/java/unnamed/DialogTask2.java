/*
 * Opens one of two dialogs for the session's activity. Action 0 lists ignored stations from the
 * spot cache, and any other action opens the decoder settings dialog. The ignored list walks the
 * cache snapshot, asks lookup for each call's policy and shows each ignored call with a
 * description of why. The plain calls go to the click listener so that a tapped row maps back to
 * its call. The settings branch builds one dialog per handle, stores it in the handle, and gives
 * the handle and dialog to the dismiss and show listeners.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;

public final class DialogTask2 implements Runnable {
    public final int action;
    public final SessionAdapter adapter;

    public DialogTask2(final SessionAdapter adapter, final int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        final int action = this.action;
        final SessionAdapter adapter = this.adapter;
        switch (action) {
            case 0: {
                final ClockHost host = (ClockHost) ((ActivityBinding)adapter.target).owner.controllers.clockHost;
                host.getClass();
                final ArrayList<String> list = new ArrayList<String>();
                // list holds the raw calls and list2 the display lines. They are filled together,
                // so position i in both refers to the same station.
                final ArrayList<String> list2 = new ArrayList<String>();
                final SpotCacheManager spotCache = (SpotCacheManager)host.spotCache;
                final ArrayList entries = spotCache.snapshot();
                final int size = entries.size();
                int i = 0;
                while (i < size) {
                    final Object entry = entries.get(i);
                    ++i;
                    final String call = ((TimedCallsign)entry).call;
                    final PolicyResult annotation = spotCache.lookup(call);
                    // lookup must return non-null here, since its result is dereferenced
                    // directly.
                    if (annotation.ignored) {
                        list.add(call);
                        list2.add(call + " \u00b7 " + host.describeIgnore(annotation));
                    }
                }
                final AlertDialog.Builder setNegativeButton = new AlertDialog.Builder((Activity)host.activity).setTitle(R.string.station_ignored_title).setNegativeButton(R.string.action_close, null);
                // With no ignored stations, the dialog shows an empty-state message instead of a
                // list of items.
                if (list2.isEmpty()) {
                    setNegativeButton.setMessage(R.string.station_ignored_empty);
                }
                else {
                    setNegativeButton.setItems((CharSequence[])list2.toArray(new String[0]), new DialogClickListener2(12, host, list));
                }
                host.showDialog(setNegativeButton.create());
                return;
            }
            default: {
                final DialogHandle handle = ((ActivityBinding)adapter.target).owner.views.decoderDialog;
                final AppSupport support = handle.launcher;
                final RuntimeServiceHub services = handle.callback;
                final Activity activity = handle.activity;
                // The settings dialog is built only while the handle is open, the activity is not
                // finishing or destroyed, and no dialog is stored in the handle yet, so a second
                // request does not open a second dialog.
                if (!handle.closed && !activity.isFinishing() && !activity.isDestroyed() && handle.dialog == null) {
                    handle.listener = services.loadDecodeEffort();
                    DecoderOptions decoderOptions;
                    // A ClassCastException while reading or parsing the stored configuration, for
                    // example when the preference holds a non-string value, falls back to default
                    // DecoderOptions.
                    try {
                        final String stored = ((SharedPreferences)services.preferences).getString("decoder_search_configuration", null);
                        decoderOptions = services.loadDecodeEffort().parse(stored);
                    }
                    catch (ClassCastException ex) {
                        decoderOptions = new DecoderOptions();
                    }
                    handle.presenter = decoderOptions;
                    // The one-element array lets the callback given to the view's constructor
                    // reach the view, which exists only after the constructor returns, so a2[0] is
                    // filled right afterwards.
                    final DecoderSettingsView[] a2 = new DecoderSettingsView[1];
                    final DecoderSettingsView decoderSettingsView = new DecoderSettingsView(activity, support, new AppSupport(handle, a2, false));
                    a2[0] = decoderSettingsView;
                    decoderSettingsView.applySettings(handle.listener, handle.presenter);
                    final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.decoder_settings).setView(support.wrapInScroll(210, (LinearLayout)decoderSettingsView.container)).setPositiveButton(R.string.decoder_save, null).setNeutralButton(R.string.decoder_reset, null).setNegativeButton(R.string.action_close, null).create();
                    handle.dialog = dialog;
                    dialog.setOnDismissListener(new DismissHandler(5, handle, dialog));
                    dialog.setOnShowListener(new DialogShowListener6(handle, dialog, decoderSettingsView, 2));
                    dialog.show();
                }
                return;
            }
        }
    }
}

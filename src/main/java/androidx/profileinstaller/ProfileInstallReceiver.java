/*
 * Answers two broadcast actions: an install request, which checks for the app's profile asset and
 * for the marker file in the files directory, and a skip-file request, which writes the current
 * time into that marker or deletes it. Each acting branch reports one code, plus any caught
 * exception, through a fresh SessionAdapter wrapping this receiver; other actions or operations
 * report nothing.
 */
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.SessionAdapter;

/**
 * Answers the profile-installer broadcasts. Results go through SessionAdapter.onResultReceived,
 * which logs them and sets them as this receiver's result code.
 */
public class ProfileInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_PROFILE = "androidx.profileinstaller.action.INSTALL_PROFILE";
    public static final String ACTION_SKIP_FILE = "androidx.profileinstaller.action.SKIP_FILE";
    private static final String EXTRA_SKIP_FILE_OPERATION = "EXTRA_SKIP_FILE_OPERATION";
    private static final String SKIP_FILE_NAME = "profileinstaller_profileWrittenFor_lastUpdateTime.dat";
    private static final String PROFILE_ASSET = "dexopt/baseline.prof";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent ends the call before any result is reported.
        if (intent == null) {
            return;
        }
        SessionAdapter results = new SessionAdapter((Object) this);
        String action = intent.getAction();
        if (ACTION_INSTALL_PROFILE.equals(action)) {
            installProfile(context, results);
        } else if (ACTION_SKIP_FILE.equals(action)) {
            Bundle extras = intent.getExtras();
            // Missing extras leave the operation null, which matches neither operation below, so
            // nothing is reported.
            String operation = extras == null ? null : extras.getString(EXTRA_SKIP_FILE_OPERATION);
            File skipFile = new File(context.getFilesDir(), SKIP_FILE_NAME);
            if ("WRITE_SKIP_FILE".equals(operation)) {
                try (FileOutputStream out = new FileOutputStream(skipFile)) {
                    // The stream does not append, so an existing marker is overwritten with the
                    // time in milliseconds as decimal text.
                    out.write(Long.toString(System.currentTimeMillis()).getBytes());
                    results.onResultReceived(10, null);
                } catch (IOException e) {
                    results.onResultReceived(7, e);
                }
            } else if ("DELETE_SKIP_FILE".equals(operation)) {
                // The result of delete is ignored, so code 11 is reported even when no marker
                // existed.
                skipFile.delete();
                results.onResultReceived(11, null);
            }
        }
    }

    /** The profile can only be installed when the app ships one. */
    private static void installProfile(Context context, SessionAdapter results) {
        // The asset is opened only to prove it exists; try-with-resources closes it unread, and a
        // missing asset lands in the catch.
        try (InputStream in = context.getAssets().open(PROFILE_ASSET)) {
            File target = new File(context.getFilesDir(), SKIP_FILE_NAME);
            results.onResultReceived(target.exists() ? 2 : 5, null);
        } catch (IOException missing) {
            results.onResultReceived(6, missing);
        }
    }
}

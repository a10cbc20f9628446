/*
 * Reports device state from an Android Context: whether the active network is usable for the
 * internet, and which audio input or output devices are present. The mode fixed at construction
 * chooses the device direction that run() lists. Every call asks the system service again and
 * builds a new list, so results are never cached. create() separately turns an activation
 * controller's host name and pipe into a database helper.
 */
package unnamed;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;

public final class AndroidEnvProbe implements ProbeTask, Converter2 {
    /**
     * Selects the device direction for run(): 2 lists input devices, and any other value lists
     * output devices.
     */
    public final int mode;
    public final Context context;

    public AndroidEnvProbe(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * Each missing piece makes this return false instead of throwing: a null context, no
     * ConnectivityManager, no active network, or no capabilities.
     */
    public boolean hasValidatedNetwork() {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Both flags are required. INTERNET says the network is meant to reach the internet, and
        // VALIDATED says the system has confirmed that it does. A Wi-Fi behind a sign-in portal it
        // has not passed has the first flag without the second, so it gives false.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override
    public final SqlDatabase create(ActivationController activationController) {
        // host and detail must hold a String and a PipeAdapter; any other type throws
        // ClassCastException here.
        String name = (String) activationController.host;
        PipeAdapter pipe = (PipeAdapter) activationController.detail;
        // getClass() throws NullPointerException on a null pipe, so a missing pipe fails before
        // the name is checked.
        pipe.getClass();
        // A null name and an empty name are both rejected with the same message.
        if (name == null || name.length() == 0) {
            RemoteDataLoader.throwIllegalMessage("Must set a non-null database name to a configuration that uses the no backup directory.");
            return null;
        }

        return new DatabaseOpenHelper(new ClubLogWorker2(context, name, pipe, true, true));
    }

    /**
     * A missing AudioManager gives an empty list rather than null, so callers can always iterate
     * the result.
     */
    @Override
    public ArrayList run() {
        int i;

        switch (mode) {
            case 2:
                AudioManager audioManager2 = (AudioManager) context.getSystemService("audio");
                if (audioManager2 == null) {
                    return new ArrayList();
                } else {
                    // GET_DEVICES_INPUTS limits the query to capture devices.
                    AudioDeviceInfo[] audioDeviceInfos = audioManager2.getDevices(AudioManager.GET_DEVICES_INPUTS);
                    ArrayList list = new ArrayList();
                    // A null array and null elements are both skipped, so the list holds only real
                    // devices.
                    if (audioDeviceInfos != null) {
                        int count = audioDeviceInfos.length;

                        for (i = 0; i < count; ++i) {
                            AudioDeviceInfo audioDeviceInfo = audioDeviceInfos[i];
                            if (audioDeviceInfo != null) {
                                list.add(audioDeviceInfo);
                            }
                        }
                    }

                    return list;
                }
            // Every mode other than 2, including 0 and negative values, ends up here and lists
            // output devices.
            default:
                AudioManager audioManager1 = (AudioManager) context.getSystemService("audio");
                if (audioManager1 == null) {
                    return new ArrayList();
                } else {
                    AudioDeviceInfo[] audioDeviceInfos = audioManager1.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    ArrayList list = new ArrayList();
                    if (audioDeviceInfos != null) {
                        int count = audioDeviceInfos.length;

                        for (i = 0; i < count; ++i) {
                            AudioDeviceInfo audioDeviceInfo = audioDeviceInfos[i];
                            if (audioDeviceInfo != null) {
                                list.add(audioDeviceInfo);
                            }
                        }
                    }

                    return list;
                }
        }
    }
}

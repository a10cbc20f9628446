/*
 * Handles a spinner selection for one of three device preferences, picked by
 * SelectorBinding.preferenceKind. Kind 0 is a USB device from the first list of deviceLists, kind
 * 1 the device saved as rx_audio_id from the second, and anything else the device saved as
 * tx_audio_id from the third. Each branch looks up the chosen entry by position, stores the choice
 * and then calls publishSelection. A position outside the list leaves everything unchanged.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public final class DeviceSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final SelectorBinding values;

    public DeviceSpinnerListener(SelectorBinding selectorBinding) {
        this.values = selectorBinding;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int kind = this.values.preferenceKind;
        AudioRouteSelector audioRouteSelector = this.values.selector;
        switch (kind) {
            case 0:
                List usbDevices = (List) audioRouteSelector.deviceLists().first;
                // The bounds check rejects AdapterView.INVALID_POSITION (-1) and any position at
                // or beyond the list's current size.
                if (position >= 0 && position < usbDevices.size()) {
                    QsoLogStore qsoLogStore = audioRouteSelector.listeners;
                    RadioPanelController radioPanelController = audioRouteSelector.appHost;
                    UsbDevice device = (UsbDevice) usbDevices.get(position);
                    String usbDeviceKey = radioPanelController.host.host.usbDeviceKey(device);
                    String usbDeviceKey2 = ((SettingsStore) ((TaskSupplier) qsoLogStore.host).payload).getUsbDeviceKey();
                    // The consumers are notified only when the new key differs from the stored
                    // one: the cache consumer gets the old and new keys, the settings consumer
                    // just the new key. publishSelection still runs either way.
                    if (!usbDeviceKey.equals(usbDeviceKey2)) {
                        ((MultiActionBiConsumer) qsoLogStore.cache).accept(usbDeviceKey2, usbDeviceKey);
                        ((ActionConsumer3) qsoLogStore.settings).accept(usbDeviceKey);
                    }
                    audioRouteSelector.publishSelection();
                    return;
                }
                return;
            case 1:
                List values = (List) audioRouteSelector.deviceLists().second;
                if (position >= 0 && position < values.size()) {
                    int id2 = ((AudioDeviceInfo) values.get(position)).getId();
                    // The RX id is both set on the selector and persisted, whereas the TX branch
                    // below only writes the preference.
                    audioRouteSelector.setSelectedAudioId(id2);
                    audioRouteSelector.preferences.preferences.edit().putInt("rx_audio_id", id2).apply();
                    audioRouteSelector.publishSelection();
                    return;
                }
                return;
            default:
                List values2 = (List) audioRouteSelector.deviceLists().third;
                if (position >= 0 && position < values2.size()) {
                    SettingsStore settingsStore = audioRouteSelector.preferences;
                    settingsStore.preferences.edit().putInt("tx_audio_id", ((AudioDeviceInfo) values2.get(position)).getId()).apply();
                    audioRouteSelector.publishSelection();
                    return;
                }
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}

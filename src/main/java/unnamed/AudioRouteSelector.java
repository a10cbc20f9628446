/*
 * Keeps the USB port, RX input and TX output spinners pointed at the devices of the current rig
 * profile, and tells the panel and the clock host when the combined choice changes. refresh reads
 * the latest device scan through deviceLists. It moves the USB spinner to the first CAT-capable
 * device when the current one is unusable, matches RX and TX audio to the rig's audio key, and
 * then records the RX device id through setSelectedAudioId. publishSelection notifies only when
 * the choice differs from the last one it sent; onRadioUnavailable clears both the RX id and that
 * memory.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.widget.Spinner;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

import java.util.List;

// Keeps the USB, RX audio and TX audio spinners in line with the selected rig.
public final class AudioRouteSelector {
    public final Spinner usbSpinner;
    public final Spinner rxSpinner;
    public final Spinner txSpinner;
    public final SelectingSupplier deviceRepository;
    public final SettingsStore preferences;
    public final RadioPanelController appHost;
    public final QsoLogStore listeners;
    /**
     * Selection last sent by publishSelection; null forces the next publish through.
     */
    public FrequencyRange lastSelection;
    /**
     * RX input id read by findSelectedAudio and currentSelection; null until refresh finds an RX
     * selection or after onRadioUnavailable.
     */
    public volatile Integer selectedAudioId;

    public AudioRouteSelector(Spinner usbSpinner, Spinner rxSpinner, Spinner txSpinner,
                     SelectingSupplier deviceRepository, SettingsStore preferences,
                     RadioPanelController appHost) {
        this.usbSpinner = usbSpinner;
        this.rxSpinner = rxSpinner;
        this.txSpinner = txSpinner;
        this.deviceRepository = deviceRepository;
        this.preferences = preferences;
        this.appHost = appHost;
        // Change listeners refresh uses when it switches the USB device: the host supplier whose
        // payload holds the settings with the stored key, a consumer taking the new key, and a
        // bi-consumer taking the old and new keys.
        this.listeners = new QsoLogStore(
                new TaskSupplier(8, preferences),
                new ActionConsumer3(18, preferences),
                new MultiActionBiConsumer(1, appHost)
        );
    }

    /**
     * Moves the spinner to the first device whose id equals id; a null id or an id not in the list
     * leaves the selection as it is.
     */
    public static void selectById(Spinner view, List<AudioDeviceInfo> devices, Integer id) {
        if (id == null) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getId() == id) {
                view.setSelection(i);
                return;
            }
        }
    }

    public static AudioDeviceInfo selectedDevice(Spinner view, List<AudioDeviceInfo> devices) {
        int position = view.getSelectedItemPosition();
        // Position -1 (nothing selected) and a position past a list that shrank since the spinner
        // was filled both give null instead of an index error.
        return position < 0 || position >= devices.size() ? null : devices.get(position);
    }

    public final void refresh() {
        LogbookRepository lists = deviceLists();
        List<AudioDeviceInfo> rx = (List<AudioDeviceInfo>) lists.second;
        List<UsbDevice> usb = (List<UsbDevice>) lists.first;
        UsbDevice selectedUsbBefore = selectedUsbDevice();
        // The USB choice is replaced only when nothing is selected or the selected device has no
        // CAT interfaces, so a usable choice survives a refresh.
        if (selectedUsbBefore == null || !UsbCatPort.hasCatInterfaces(selectedUsbBefore)) {
            for (int i = 0; i < usb.size(); i++) {
                UsbDevice device = usb.get(i);
                if (device != null && UsbCatPort.hasCatInterfaces(device)) {
                    String key = appHost.host.host.getUsbDeviceId(device);
                    QsoLogStore binding = listeners;
                    SettingsStore settings = (SettingsStore) ((TaskSupplier) binding.host).payload;
                    String before = settings.getUsbDeviceKey();
                    // Listeners fire only on an actual key change, first the bi-consumer with
                    // (old, new) and then the consumer with the new key; an unchanged key just
                    // moves the spinner.
                    if (!key.equals(before)) {
                        ((MultiActionBiConsumer) binding.cache).accept(before, key);
                        ((ActionConsumer3) binding.settings).accept(key);
                    }
                    usbSpinner.setSelection(i);
                    break;
                }
            }
        }
        selectAudioDevice(rxSpinner, rx, true);
        List<AudioDeviceInfo> tx = (List<AudioDeviceInfo>) lists.third;
        selectAudioDevice(txSpinner, tx, false);
        AudioDeviceInfo selectedRx = selectedDevice(rxSpinner, rx);
        // The id comes from the RX spinner after matching, so a newly matched device is what gets
        // recorded; with no valid spinner position the id becomes null.
        setSelectedAudioId(selectedRx == null ? null : selectedRx.getId());
    }

    /**
     * When the spinner already shows a device matching the rig's audio key nothing changes.
     * Otherwise the first matching device in the list is selected and its id is persisted under
     * rx_audio_id or tx_audio_id. If none matches, the spinner and preferences stay untouched.
     */
    public final void selectAudioDevice(Spinner spinner, List<AudioDeviceInfo> devices, boolean rx) {
        AudioDeviceInfo selected = selectedDevice(spinner, devices);
        ClockHost controller = (ClockHost) appHost.host.host.activity.controllers.clockHost;
        if (selected != null) {
            MainActivity activity = controller.activity;
            ((ProfileState) activity.bindings.profileState).ensureLoaded();
            // Keep the current choice when it already is the rig's audio device.
            if (DeviceMatcher.matches(activity.rigProfile.audioDeviceKey(), AlignmentWindow.deviceName(selected))) {
                return;
            }
        }
        for (int i = 0; i < devices.size(); i++) {
            AudioDeviceInfo device = devices.get(i);
            if (device != null) {
                MainActivity activity = controller.activity;
                ((ProfileState) activity.bindings.profileState).ensureLoaded();
                if (DeviceMatcher.matches(activity.rigProfile.audioDeviceKey(), AlignmentWindow.deviceName(device))) {
                    spinner.setSelection(i);
                    if (rx) {
                        int id = device.getId();
                        preferences.preferences.edit().putInt("rx_audio_id", id).apply();
                        return;
                    }
                    int id = device.getId();
                    preferences.preferences.edit().putInt("tx_audio_id", id).apply();
                    return;
                }
            }
        }
    }

    public final FrequencyRange currentSelection() {
        UsbDevice usb = selectedUsbDevice();
        AudioDeviceInfo rx = findSelectedAudio();
        LogbookRepository lists = deviceLists();
        List<AudioDeviceInfo> tx = (List<AudioDeviceInfo>) lists.third;
        AudioDeviceInfo selectedTx = selectedDevice(txSpinner, tx);
        // No USB device becomes an empty key and no audio device a null id. The RX id comes from
        // selectedAudioId rather than the RX spinner, while TX is read straight from its spinner.
        return new FrequencyRange(
                usb == null ? "" : appHost.host.host.getUsbDeviceId(usb),
                rx == null ? null : rx.getId(),
                selectedTx == null ? null : selectedTx.getId()
        );
    }

    public final void publishSelection() {
        FrequencyRange selection = currentSelection();
        // equals against a null lastSelection is false, so the first publish and the one after
        // onRadioUnavailable always proceed.
        if (selection.equals(lastSelection)) {
            return;
        }
        lastSelection = selection;
        RadioPanelController panel = appHost;
        BelletoUtils.runQuietly(new TaskRunnable5(5, panel));
        ((ClockHost) panel.host.host.activity.controllers.clockHost).notifyDeviceChanged();
    }

    public final void setSelectedAudioId(Integer value) {
        Integer oldValue = selectedAudioId;
        selectedAudioId = value;
        // Only a switch between two known devices counts as a change: 3 to 7 resets the history,
        // while null to 7 or 7 to null only stores the value.
        if (oldValue != null && value != null && !oldValue.equals(value)) {
            MainPanelController panel = appHost.host;
            AudioSlotFinder audioSlotFinder = panel.host.activity.audioSlotFinder;
            SpotTracker reporter = audioSlotFinder.analyzer;
            int windowsBefore = reporter.analyzedWindowCount();
            // Window statistics are logged and cleared only when windows were analyzed; with zero
            // windows both steps are skipped.
            if (windowsBefore > 0) {
                audioSlotFinder.host.logMessage(
                        "Audio slot history reset: RX audio input changed "
                                + "previousWindows=" + windowsBefore
                );
                ChannelScanner accumulator = reporter.windowAnalyzer;
                // Cleared under the accumulator's monitor so the list and the counters are reset
                // together for any code that also synchronizes on it.
                synchronized (accumulator) {
                    accumulator.windows.clear();
                    accumulator.mode = null;
                    accumulator.accepted = 0L;
                    accumulator.rejected = 0L;
                    accumulator.ignoredTx = 0L;
                    accumulator.lastReject = "none";
                }
            }
            // The decode history and the radio are reset on every RX change, whatever the window
            // count.
            panel.resetDecodeHistory("RX audio input changed");
            panel.host.resetRadioAfterUnplug("RX audio input changed");
        }
    }

    /**
     * The radio went away (unplugged, or its audio input changed): the RX input chosen for it no
     * longer stands, and the next publishSelection goes out even when the spinners come back to
     * the same choice. The reason is logged by the caller.
     */
    public final void onRadioUnavailable(String reason) {
        selectedAudioId = null;
        lastSelection = null;
    }

    /**
     * Maps the stored RX id back to a device in the current RX list; if that device is gone from
     * the latest scan the result is null while the id stays stored.
     */
    public final AudioDeviceInfo findSelectedAudio() {
        Integer selected = selectedAudioId;
        if (selected == null) {
            return null;
        }
        LogbookRepository lists = deviceLists();
        List<AudioDeviceInfo> devices = (List<AudioDeviceInfo>) lists.second;
        for (AudioDeviceInfo device : devices) {
            if (device.getId() == selected) {
                return device;
            }
        }
        return null;
    }

    public final UsbDevice selectedUsbDevice() {
        LogbookRepository lists = deviceLists();
        List<UsbDevice> devices = (List<UsbDevice>) lists.first;
        int position = usbSpinner.getSelectedItemPosition();
        // Same bounds rule as selectedDevice: no selection or a stale position gives null.
        if (position >= 0 && position < devices.size()) {
            return devices.get(position);
        }
        return null;
    }

    /** The TX output chosen in the TX spinner, or null when none is chosen or the list changed under it. */
    public final AudioDeviceInfo getPreferredTxDevice() {
        LogbookRepository lists = deviceLists();
        List<AudioDeviceInfo> tx = (List<AudioDeviceInfo>) lists.third;
        return selectedDevice(txSpinner, tx);
    }

    /**
     * The USB devices, RX inputs and TX outputs of the last scan (first, second, third), from the
     * session's list snapshot.
     */
    public final LogbookRepository deviceLists() {
        ListSnapshot lists = (ListSnapshot) deviceRepository.get();
        // Each call asks the supplier again, so refresh and selectedUsbDevice each take the
        // snapshot on their own call.
        return new LogbookRepository(lists.settings, lists.session, lists.cache);
    }
}

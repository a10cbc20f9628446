/*
 * Keeps the current USB and audio device lists in a RadioDeviceController and refreshes them
 * through DeviceEnumerationGuard, so each refresh replaces the stored lists with whatever the
 * guard returns. Position-based selection then reads from those stored lists.
 * noteEnumerationResult tracks one problem string per kind (USB or audio) and reports only
 * changes, so a problem that repeats on every refresh is reported once. refreshDue throttles
 * refreshes against the last accepted time. The audio callback flag is only stored here for the
 * caller.
 */
package app.belleto.app;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Owns enumerated USB and Android audio paths. */
final class RadioPathCoordinator {
  private final RadioDeviceController devices = new RadioDeviceController();
  private long lastRefreshMillis;
  private boolean audioCallbackRegistered;
  private String usbProblem = "";
  private String audioProblem = "";

  List<UsbDevice> usbDevices() { return devices.usbDevices(); }
  List<AudioDeviceInfo> rxDevices() { return devices.rxDevices(); }
  List<AudioDeviceInfo> txDevices() { return devices.txDevices(); }
  UsbDevice selectedUsb(int position) { return devices.usbAt(position); }
  AudioDeviceInfo selectedRx(int position) { return devices.rxAt(position); }
  AudioDeviceInfo selectedTx(int position) { return devices.txAt(position); }

  DeviceEnumerationGuard.Result<UsbDevice> refreshUsb(UsbManager usbManager) {
    DeviceEnumerationGuard.Result<UsbDevice> usb = DeviceEnumerationGuard.run("USB",
        usbManager == null ? null : () -> {
          HashMap<String, UsbDevice> list = usbManager.getDeviceList();
          // The map's values are copied into a new list; a null map is passed on as null for the
          // guard to handle.
          return list == null ? null : new ArrayList<>(list.values());
        });
    // The stored list is replaced even when enumeration failed, with whatever device list the
    // guard produced.
    devices.replaceUsb(usb.devices);
    return usb;
  }

  AudioInventory refreshAudio(Activity activity, AudioManager audioManager) {
    DeviceEnumerationGuard.Result<AudioDeviceInfo> inputs = DeviceEnumerationGuard.run("Audio input",
        audioManager == null ? null : () -> AudioIoHarness.inputs(activity));
    DeviceEnumerationGuard.Result<AudioDeviceInfo> outputs = DeviceEnumerationGuard.run("Audio output",
        audioManager == null ? null : () -> AudioIoHarness.outputs(activity));
    devices.replaceAudio(inputs.devices, outputs.devices);
    // An input failure takes precedence; otherwise the output problem is used, which may be empty
    // or null and is normalised to "" by AudioInventory.
    String problem = inputs.failed() ? inputs.problem : outputs.problem;
    return new AudioInventory(inputs.devices, outputs.devices, problem);
  }

  /** Notes a repeating enumeration problem only when it is new or changed. */
  String noteEnumerationResult(boolean usb, String problem) {
    // Null and "" are the same state, which is also the initial one, so a first call with no
    // problem returns "" rather than a recovery message.
    String next = problem == null ? "" : problem;
    String previous = usb ? usbProblem : audioProblem;
    if (next.equals(previous)) return "";
    // Example: "scan failed" after "" is stored and returns "scan failed; using an empty device
    // inventory"; the same text again returns ""; a later null returns "USB device enumeration
    // recovered" for USB.
    if (usb) usbProblem = next; else audioProblem = next;
    String name = usb ? "USB" : "Audio";
    return next.isEmpty() ? name + " device enumeration recovered"
        : next + "; using an empty device inventory";
  }

  /**
   * lastRefreshMillis starts at 0, so the first call is due once now reaches the interval.
   * Example: interval 5000, last 10000: now 14000 returns false, now 15000 returns true and stores
   * 15000. A clock that moves backwards gives a negative gap and stays not due until it catches
   * up.
   */
  boolean refreshDue(long now, long intervalMillis) {
    if (now - lastRefreshMillis < intervalMillis) return false;
    lastRefreshMillis = now;
    return true;
  }

  boolean audioCallbackRegistered() { return audioCallbackRegistered; }
  void setAudioCallbackRegistered(boolean registered) { audioCallbackRegistered = registered; }

  /**
   * Holds the two lists as passed, without copying; only the problem is normalised, so it is never
   * null.
   */
  static final class AudioInventory {
    final List<AudioDeviceInfo> inputs;
    final List<AudioDeviceInfo> outputs;
    final String problem;
    AudioInventory(
        List<AudioDeviceInfo> inputs, List<AudioDeviceInfo> outputs, String problem) {
      this.inputs = inputs;
      this.outputs = outputs;
      this.problem = problem == null ? "" : problem;
    }
  }
}

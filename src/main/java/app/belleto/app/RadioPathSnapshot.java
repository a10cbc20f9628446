/*
 * Takes a fixed copy of the control and audio device lists, each made unmodifiable and with null
 * treated as empty, so later changes to the source lists do not show through. Its checks ask
 * whether a selected RX or TX device matches the radio model's audio endpoint by label and is the
 * only candidate in the list that does.
 */
package app.belleto.app;

import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable view of the enumerated control and audio devices. */
final class RadioPathSnapshot {
  final List<UsbDevice> controlDevices;
  final List<AudioDeviceInfo> rxDevices;
  final List<AudioDeviceInfo> txDevices;

  RadioPathSnapshot(
      List<UsbDevice> controlDevices,
      List<AudioDeviceInfo> rxDevices,
      List<AudioDeviceInfo> txDevices) {
    this.controlDevices = immutable(controlDevices);
    this.rxDevices = immutable(rxDevices);
    this.txDevices = immutable(txDevices);
  }

  boolean uniquelyMatchesRx(RadioModel model, AudioDeviceInfo selected) {
    return matches(model, selected, rxDevices);
  }

  boolean uniquelyMatchesTx(RadioModel model, AudioDeviceInfo selected) {
    return matches(model, selected, txDevices);
  }

  private static boolean matches(
      RadioModel model, AudioDeviceInfo selected, List<AudioDeviceInfo> candidates) {
    // A null selection, or one whose own label does not match, fails before any counting.
    if (selected == null || !matches(model, selected)) return false;
    int count = 0;
    // Only the candidates are counted, and the selection itself need not be among them. Example:
    // two matching candidates give a count of 2, so the result is false even when the selection is
    // one of them.
    for (AudioDeviceInfo candidate : candidates) if (matches(model, candidate)) count++;
    return count == 1;
  }

  private static boolean matches(RadioModel model, AudioDeviceInfo device) {
    return device != null
        && RadioControllerRegistry.audioEndpointMatches(model, AudioIoHarness.label(device));
  }

  private static <T> List<T> immutable(List<T> values) {
    // The copy comes before wrapping, so the view does not change when the caller later edits its
    // list.
    return Collections.unmodifiableList(
        new ArrayList<>(values == null ? Collections.<T>emptyList() : values));
  }
}

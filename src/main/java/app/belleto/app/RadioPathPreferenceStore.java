/*
 * Reads and writes the chosen radio paths (USB device key, RX and TX audio ids) and a pending USB
 * permission request under fixed SharedPreferences keys, and removes one legacy level key. Most
 * writes use apply(). The permission request is written with commit() so that the caller learns
 * whether the write succeeded. Absent values read back as "" or 0, or as null for the audio ids.
 */
package app.belleto.app;

import android.content.SharedPreferences;

/** Persists selected device paths and the pending USB permission request. */
final class RadioPathPreferenceStore {
  private static final String USB_DEVICE_KEY = "usb_device_key";
  private static final String RX_AUDIO_ID = "rx_audio_id";
  private static final String TX_AUDIO_ID = "tx_audio_id";
  private static final String USB_PERMISSION_KEY = "usb_permission_request_key";
  private static final String USB_PERMISSION_AT = "usb_permission_request_at";
  private static final String LEGACY_TX_AUDIO_PEAK_PERCENT = "tx_audio_peak_percent";

  private final SharedPreferences preferences;

  RadioPathPreferenceStore(SharedPreferences preferences) { this.preferences = preferences; }

  String usbDeviceKey() { return preferences.getString(USB_DEVICE_KEY, ""); }
  void setUsbDeviceKey(String key) {
    preferences.edit().putString(USB_DEVICE_KEY, key == null ? "" : key).apply();
  }

  /**
   * The contains check is what tells "never chosen" (null) apart from a stored id; once the key
   * exists, the stored value is returned.
   */
  Integer rxAudioId() {
    return preferences.contains(RX_AUDIO_ID) ? preferences.getInt(RX_AUDIO_ID, -1) : null;
  }
  void setRxAudioId(int id) { preferences.edit().putInt(RX_AUDIO_ID, id).apply(); }

  Integer txAudioId() {
    return preferences.contains(TX_AUDIO_ID) ? preferences.getInt(TX_AUDIO_ID, -1) : null;
  }
  void setTxAudioId(int id) { preferences.edit().putInt(TX_AUDIO_ID, id).apply(); }

  PermissionRequest permissionRequest() {
    // With nothing persisted this yields an empty key and time 0, the same as after
    // clearPermissionRequest.
    return new PermissionRequest(
        preferences.getString(USB_PERMISSION_KEY, ""), preferences.getLong(USB_PERMISSION_AT, 0));
  }

  /**
   * Both values go into one edit, and commit() writes synchronously and returns whether it
   * succeeded. A null key is stored as "".
   */
  boolean persistPermissionRequest(String key, long requestedAt) {
    return preferences.edit()
        .putString(USB_PERMISSION_KEY, key == null ? "" : key)
        .putLong(USB_PERMISSION_AT, requestedAt)
        .commit();
  }

  void clearPermissionRequest() {
    preferences.edit().remove(USB_PERMISSION_KEY).remove(USB_PERMISSION_AT).apply();
  }

  /**
   * Checking first avoids opening an editor when the legacy key is already gone.
   */
  void removeLegacyAudioLevel() {
    if (preferences.contains(LEGACY_TX_AUDIO_PEAK_PERCENT)) {
      preferences.edit().remove(LEGACY_TX_AUDIO_PEAK_PERCENT).apply();
    }
  }

  static final class PermissionRequest {
    final String deviceKey;
    final long requestedAtMillis;

    PermissionRequest(String deviceKey, long requestedAtMillis) {
      this.deviceKey = deviceKey == null ? "" : deviceKey;
      this.requestedAtMillis = requestedAtMillis;
    }
  }
}

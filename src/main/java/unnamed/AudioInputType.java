/*
 * Names the kinds of audio input, with UNKNOWN when none applies.
 */
package unnamed;

public enum AudioInputType {
    UNKNOWN,
    USB_DEVICE,
    USB_HEADSET,
    BUILTIN_MIC   // Phone/tablet built-in
}

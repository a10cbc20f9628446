/*
 * Defines an empty public class; its instances differ only by identity.
 */
package unnamed;

public class CaptureListener {
}

/*
 * Declares an empty public class whose instances have only inherited behaviour.
 */
package unnamed;

public class CaptureStream {
}

/*
 * An empty public class that declares no fields, methods or listeners.
 */
package unnamed;

public class DialogTextClickListener {
}

/*
 * Abstract CallsignFormatter subclass that declares no members of its own.
 */
package unnamed;

public abstract class RadioModelBase extends CallsignFormatter {
}

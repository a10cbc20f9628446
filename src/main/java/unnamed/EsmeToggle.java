/*
 * A marker interface with no methods, adding no behavior to its implementers.
 */
package unnamed;

public interface EsmeToggle {
}

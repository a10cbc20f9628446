/*
 * Single-method callback that turns a ResultSetter into a result object.
 */
package unnamed;

public interface Transformer {
    Object transform(ResultSetter setter);
}

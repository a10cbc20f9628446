/*
 * Two-way value conversion; only convert receives a Dispatcher alongside the value.
 */
package unnamed;

public interface Converter {
    Object convert(Dispatcher p, Object v);

    Object unconvert(Object v);
}

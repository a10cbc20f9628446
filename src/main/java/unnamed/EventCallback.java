/*
 * Adds three Object-typed operations to Dispatcher: open returns a result, while onItem and
 * onClosed return nothing.
 */
package unnamed;

public interface EventCallback extends Dispatcher
{
    void onClosed(
        final Object one
    );
    Object open(
        final Object one,
        final TriFunction two
    );
    void onItem(
        final Object val,
        final TriFunction one
    );

}

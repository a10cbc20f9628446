/*
 * Base for continuation-backed lambdas that stores their arity and, when no completion is
 * attached, prints the functional interface they implement.
 */
package unnamed;

public abstract class LambdaBase extends BaseContinuation implements ReflectionMarker {
    public final int arity;

    public LambdaBase(int i, Dispatcher dispatcher) {
        super(dispatcher);
        this.arity = i;
    }

    @Override // unnamed.ReflectionMarker
    public final int getArity() {
        return this.arity;
    }

    @Override // java.lang.Object
    public final String toString() {
        if (completion != null) {
            return super.toString();
        }
        Reflection.factory.getClass();
        String obj = getClass().getGenericInterfaces()[0].toString();
        // The prefix "kotlin.jvm.functions." is 21 characters long, so
        // "kotlin.jvm.functions.Function2<...>" prints as "Function2<...>"; any other interface
        // name is returned whole.
        return obj.startsWith("kotlin.jvm.functions.") ? obj.substring(21) : obj;
    }
}

/*
 * Supplies a network-connectivity work constraint. accepts picks out work specs whose constraints
 * involve networking, and createRequest wraps a flow builder holding the scope and this controller
 * into a ConstraintStream.
 */
package unnamed;

import android.net.ConnectivityManager;

public final class ConnectivityConstraintController implements WorkConstraintSource {
    public final ConnectivityManager connectivityManager;

    public ConnectivityConstraintController(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final ConstraintStream createRequest(WorkConstraints scope) {
        // Fails fast with a NullPointerException on a null scope before anything is built.
        scope.getClass();
        FlowBuilder flowBuilder = new FlowBuilder(scope, this, null, 2);
        BufferOverflow overflow = BufferOverflow.SUSPEND;
        EmptyContext instance = EmptyContext.instance;

        return new ConstraintStream(flowBuilder, instance, -2, overflow);
    }

    @Override
    public final boolean accepts(WorkSpec workSpec) {
        return workSpec.constraints.a() != null
                || workSpec.constraints.requiredNetworkType != NetworkType.NOT_REQUIRED;
    }
}

/*
 * Turns the RescheduleReceiver component on or off as a suspend-style step. apply builds a new
 * instance bound to the same context with the given Dispatcher as completion, stores the flag on
 * it and runs invokeSuspend at once, which resolves the receiver and sets its state through
 * PackageManagerHelper.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.work.impl.background.systemalarm.RescheduleReceiver;

import kotlin.Unit;

public final class ReceiverEnablerContinuation extends LambdaBase implements BinaryFunction {

    public final Context context;
    public boolean enabled;

    @Override
    public final Object apply(Object o, Object o1) {
        boolean bool = (boolean) o;
        // A fresh instance per call keeps the flag off this object; o must be a Boolean and o1 a
        // Dispatcher, or the casts throw.
        ReceiverEnablerContinuation cont = new ReceiverEnablerContinuation(context, (Dispatcher) o1);
        cont.enabled = bool;
        return cont.invokeSuspend(Unit.INSTANCE);
    }



    public ReceiverEnablerContinuation(Context context, Dispatcher completion) {
        super(2, completion);
        this.context = context;
    }

    // Enables or disables the RescheduleReceiver component
    @Override
    public final Object invokeSuspend(Object result) {

        // The resumed result is checked before the component is touched.
        ActivationUtils.throwIfFailure(result);
        boolean enableReceiver = this.enabled;
        Context ctx = context;

        ComponentName receiver = new ComponentName(ctx, RescheduleReceiver.class);

        PackageManager packageManager = ctx.getPackageManager();

        PackageManagerHelper.setComponentEnabled(packageManager, receiver, enableReceiver, ReceiverEnabledCheck.RECEIVER_ENABLED);

        return Unit.INSTANCE;
    }
}

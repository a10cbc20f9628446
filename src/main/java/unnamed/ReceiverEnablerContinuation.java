package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.work.impl.background.systemalarm.RescheduleReceiver;

/**
 * Continuation that sets the RescheduleReceiver component's enabled state from a boolean.
 */
public final class ReceiverEnablerContinuation extends v01 implements BinaryFunction {

    public final Context context;
    public boolean enabled;

    @Override
    public final Object apply(Object o, Object o1) {
        boolean bool = (boolean) o;
        // Each call builds a fresh continuation holding this boolean and runs it at once, so no
        // state carries over between calls.
        ReceiverEnablerContinuation cont = (ReceiverEnablerContinuation) m((Continuation2) o1, bool);

        d61 unit = d61.a;
        cont.o(unit);
        return unit;
    }



    public ReceiverEnablerContinuation(Context context, Continuation2 completion) {
        super(2, completion);
        this.context = context;
    }

    @Override
    public final Continuation2 m(Continuation2 completion, Object value) {
        ReceiverEnablerContinuation cont = new ReceiverEnablerContinuation(context, completion);
        cont.enabled = (boolean) value;
        return cont;
    }

    // Enables or disables the RescheduleReceiver component
    @Override
    public final Object o(Object result) {

        // Checked before any PackageManager call, so a rejected result leaves the receiver state
        // unchanged.
        ActivationUtils.throwIfFailure(result);
        boolean enableReceiver = this.enabled;
        String tag = me0.a;

        Context ctx = context;

        ComponentName receiver = new ComponentName(ctx, RescheduleReceiver.class);

        PackageManager packageManager = ctx.getPackageManager();

        me0.a(packageManager, receiver, enableReceiver, ReceiverEnabledCheck.RECEIVER_ENABLED);

        return d61.a;
    }
}

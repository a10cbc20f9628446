/*
 * Adapts results and errors into calls on a single Consumer, converting each value according to
 * kind. Results enter through onResult and pass to deliver; errors enter through log.
 */
package unnamed;

import android.net.Uri;

import java.util.Map;
import java.util.function.Consumer;

public final class ConsumerCallback implements ErrorLogger2, ResultCallback
{

    // selects how results and errors are handed to the consumer
    public final int kind;
    public final Consumer consumer;

    public ConsumerCallback(Consumer consumer, int kind)
    {
        this.kind = kind;
        this.consumer = consumer;
    }

    @Override
    public void onResult(Object result)
    {
        deliver(result);
    }

    public void deliver(Object argument)
    {
        switch (this.kind)
        {
            case 3: 
                consumer.accept((Boolean)argument);
                break;
            case 4: 
                Map<?, ?> permissions = (Map<?, ?>)argument;
                // Kind 4 reads a permission-request result map and passes true only when fine
                // location was granted; a null map or a missing entry gives false.
                consumer.accept(permissions != null && java.lang.Boolean.TRUE.equals(permissions.get("android.permission.ACCESS_FINE_LOCATION")));
                break;
            default: 
                // Every kind other than 3 and 4, kind 2 included, expects a Uri result.
                consumer.accept((Uri)argument);
                break;
        }
    }

    @Override
    public void log(String s, Throwable throwable) {
        switch (this.kind)
        {
            case 2: 
                consumer.accept(throwable);
                break;
            default: 
                // Every kind but 2 wraps the throwable in an Outcome; the message string is
                // ignored in both branches.
                consumer.accept(new Outcome(throwable));
                break;
        }
    }
}

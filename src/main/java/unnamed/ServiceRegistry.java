/*
 * At class initialization, builds the providers list from an iterator over a single
 * PreHandlerUncaughtExceptionHandler.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

public abstract class ServiceRegistry
{
    public static final List providers;

    static
    {
        Iterator iterator;
        // Any throwable while the handler is created is rethrown as a ServiceConfigurationError,
        // which fails initialization of this class.
        try
        {
            iterator = Arrays.asList(new PreHandlerUncaughtExceptionHandler[]{new PreHandlerUncaughtExceptionHandler()}).iterator();
        }
        catch (Throwable e)
        {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
        IteratorAdapter sequence = new IteratorAdapter(iterator);
        providers = IterableUtil.toList(new SingleUseSequence(sequence));
    }
}

/*
 * Cancels the job of a scheduler's coroutine scope and then tears down the scheduler's connection.
 * execute casts the inherited target to Scheduler and looks the job up in the scope's context. It
 * then cancels the job, disconnects, and closes the primary and any secondary stream of the
 * connection manager. Any throwable, including checked ones from close(), is rethrown unchanged
 * through sneakyThrow.
 */
package unnamed;

import java.io.Closeable;
import kotlin.Unit;

public final class CancelTask extends ReflectiveFunctionReference implements
                                                          Accessor
  {
    public CancelTask (int arity, Object owner, Class sourceFile, String name,
                       String sourceName, int prototype)
      {
        super(arity, owner, sourceFile, name, sourceName, prototype);
      }

    public final Object execute ()
      {
        try
          {
            Scheduler cc = (Scheduler) target;
            ContextScope scope = cc.scope;

            // This branch ends in a throw either way, so scope is non-null below.
            if (scope == null)
              {
                BelletoUtils.throwUninitialized ("coroutineScope");
                throw null;
              }

            BoolBase job = (BoolBase) scope.context
                                       .get(ClubLogClient.MIGRATION_3);

            if (job != null)
              {
                // The job is cancelled before disconnect and before the streams are closed; a null
                // secondary is skipped.
                job.cancel(null);
                cc.disconnect();

                ConnectionManager connectionManager = cc.connectionManager;

                if (connectionManager == null)
                  {
                    BelletoUtils.throwUninitialized ("connectionManager");
                    throw null;
                  }

                connectionManager.primary.close();

                Closeable secondary = connectionManager.secondary;

                if (secondary != null)
                  secondary.close();

                return Unit.INSTANCE;
              }
            else
              {
                SpotClient.raiseStateWithValue(scope,
                    "Scope cannot be cancelled because it does not have a job: ");

                // If raiseStateWithValue returns, callers get null instead of Unit.
                return null;
              }
          }
        catch (Throwable thrown)
          {
            throw sneakyThrow(thrown);
          }
      }

    // Rethrows checked exceptions from close() without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
      {
        // The cast is erased, so the original throwable propagates as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
      }
  }

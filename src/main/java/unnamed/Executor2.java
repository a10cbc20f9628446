package unnamed;

import java.util.concurrent.Executor;

/** The work manager's main-thread executor, as its processor reaches it. */
public interface Executor2 extends Executor {
}

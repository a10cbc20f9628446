/*
 * A raw Future subtype that adds no members of its own.
 */
package unnamed;

import java.util.concurrent.Future;

public interface TaskFuture extends Future {
}

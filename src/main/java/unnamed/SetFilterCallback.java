/*
 * In mode 0, each registered observer's table ids are matched against the invalidated set. For
 * each observer with any match, applyFlags is called on its command with the names of the matched
 * tables. Observers that are added or removed after the copy is taken do not affect the current
 * pass.
 */
package unnamed;

import kotlin.Unit;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mode 0 tells table observers about a set of invalidated table ids; any other mode passes a
 * failure to the receiver, a completion handler (SessionCloser.onFailure).
 */
public final class SetFilterCallback extends ReflectiveFunctionReference implements Executable {
    public final int mode;

    public SetFilterCallback(final int arity, final Object receiver, final Class<?> clazz, final String name, final String signature, final int flags, final int mode) {
        super(arity, receiver, clazz, name, signature, flags);
        this.mode = mode;
    }

    @Override
    public final Object execute(final Object o) {
        final int mode = this.mode;
        final Unit instance = Unit.INSTANCE;
        final Object c = this.target;
        switch (mode) {
            case 0: {
                final Set set = (Set)o;
                // getClass throws on a null set, so a null argument fails before the lock is
                // taken.
                set.getClass();
                final TableObserverRegistry tableObserverRegistry = (TableObserverRegistry)c;
                final ReentrantLock lock = tableObserverRegistry.lock;
                // Only the snapshot of the observers is taken under the lock.
                lock.lock();
                Iterable snapshot;
                try {
                    snapshot = CollectionsUtil.toList(tableObserverRegistry.observers.values());
                }
                finally {
                    lock.unlock();
                }
                for (final CallSignature next : (Iterable<CallSignature>)snapshot) {
                    next.getClass();
                    final int[] tableIds = next.ids;
                    final int length = tableIds.length;
                    Set matchedTables = EmptySets.EMPTY;
                    // An observer with no ids never matches. With one id, its prebuilt nameSet is
                    // used whole when that id is in the set. With several ids, the names are
                    // collected by position.
                    if (length != 0) {
                        if (length != 1) {
                            final EmptyableSet matched = new EmptyableSet();
                            final int length2 = tableIds.length;
                            int i = 0;
                            int index = 0;
                            // ids and names are parallel arrays. For example, ids {3, 7} with
                            // names {a, b} and an invalidated set {7} give the set {b}.
                            while (i < length2) {
                                final int tableId = tableIds[i];
                                final int nextIndex = index + 1;
                                if (set.contains(tableId)) {
                                    matched.add(next.names[index]);
                                }
                                ++i;
                                index = nextIndex;
                            }
                            matchedTables = BelletoUtils.nonEmptyOrDefault(matched);
                        }
                        else if (set.contains(tableIds[0])) {
                            matchedTables = next.nameSet;
                        }
                    }
                    // Observers with nothing matched are skipped, so applyFlags never receives an
                    // empty set.
                    if (!matchedTables.isEmpty()) {
                        next.command.applyFlags(matchedTables);
                    }
                }
                return instance;
            }
            default: {
                final Throwable t = (Throwable)o;
                // The receiver is the radio command queue's completion handler, whose onFailure is
                // the failure callback that RadioCommandQueue also calls.
                ((SessionCloser)c).onFailure(t);
                return instance;
            }
        }
    }
}

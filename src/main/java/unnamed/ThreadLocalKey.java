/*
 * Wraps a ThreadLocal as a ContextKey whose equality and hash both follow the wrapped ThreadLocal,
 * so two keys over the same ThreadLocal match.
 */
package unnamed;

public final class ThreadLocalKey implements ContextKey {
    public final ThreadLocal threadLocal;

    public ThreadLocalKey(ThreadLocal threadLocal) {
        this.threadLocal = threadLocal;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ThreadLocalKey)) {
            return false;
        }
        ThreadLocalKey threadLocalKey = (ThreadLocalKey) object;
        if (!BelletoUtils.objectsEqual(this.threadLocal, threadLocalKey.threadLocal)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // ThreadLocal keeps Object's identity hash, so keys wrapping the same instance hash alike.
        return this.threadLocal.hashCode();
    }

    @Override
    public final String toString() {
        return "ThreadLocalKey(threadLocal=" + this.threadLocal + ")";
    }
}

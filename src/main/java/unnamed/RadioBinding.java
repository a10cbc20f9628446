package unnamed;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The radio the transmit control is bound to. radio is written under lock (begin/end around the
 * change); detach first stops the bound radio's listeners from reaching the control.
 */
public final class RadioBinding {
    /** The binding's write lock, taken with begin() and released with end(). */
    public static final class Lock {
        private final ReentrantLock lock = new ReentrantLock();

        public void begin() {
            lock.lock();
        }

        public void end() {
            lock.unlock();
        }
    }

    public final Lock lock = new Lock();
    public volatile Object radio;
    public volatile boolean attached;

    /** Binds a radio: it replaces the one bound before. */
    public void attach(Object radio) {
        lock.begin();
        try {
            this.radio = radio;
            this.attached = radio != null;
        } finally {
            lock.end();
        }
    }

    /** Marks the binding detached; the radio itself stays until the caller clears it. */
    public void detach() {
        lock.begin();
        try {
            attached = false;
        } finally {
            lock.end();
        }
    }
}

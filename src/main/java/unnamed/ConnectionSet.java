package unnamed;

import java.util.ArrayList;

/**
 * The network connections the activity holds open; the screen cleanup closes them all. A failing
 * close does not stop the others from closing.
 */
public final class ConnectionSet {
    private final ArrayList<AutoCloseable> open = new ArrayList<>();

    public synchronized void add(AutoCloseable connection) {
        if (connection != null) {
            open.add(connection);
        }
    }

    public synchronized void remove(AutoCloseable connection) {
        open.remove(connection);
    }

    public void closeAll() {
        ArrayList<AutoCloseable> closing;
        synchronized (this) {
            closing = new ArrayList<>(open);
            open.clear();
        }
        for (AutoCloseable connection : closing) {
            try {
                connection.close();
            } catch (Exception ignored) {
                // already gone
            }
        }
    }
}

package unnamed;

import java.util.ArrayDeque;

/**
 * A fixed number of connection slots. add() fills a slot, tryAcquire() hands out a free
 * connection and release() takes it back; describe() lists every slot for a timeout report.
 */
public final class Pool {
    public final int capacity;
    public final Object[] connections;
    private final ArrayDeque<Object> free = new ArrayDeque<>();
    private int size;

    public Pool(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Pool capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
        this.connections = new Object[capacity];
    }

    public synchronized void add(Object connection) {
        if (size >= capacity) {
            throw new IllegalStateException("Pool is full (capacity=" + capacity + ")");
        }
        connections[size++] = connection;
        free.add(connection);
    }

    /** Null when every connection is in use. */
    public synchronized Object tryAcquire() {
        return free.poll();
    }

    public synchronized void release(Object connection) {
        for (int i = 0; i < size; i++) {
            if (connections[i] == connection) {
                if (!free.contains(connection)) {
                    free.add(connection);
                }
                return;
            }
        }
        throw new IllegalStateException("Connection does not belong to this pool: " + connection);
    }

    public synchronized void describe(StringBuilder sb) {
        sb.append('\t').append(this).append(" (capacity=").append(capacity).append(")\n");
        for (int i = 0; i < size; i++) {
            Object connection = connections[i];
            sb.append("\t\t[").append(i + 1).append("] - ")
                    .append(free.contains(connection) ? "available" : "acquired")
                    .append(": ").append(connection).append('\n');
        }
    }
}

/*
 * Stores four header values in a file as a fixed 24-byte big-endian record and compares headers by
 * all four values. load and save share one field order: count, version, timestamp, size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class FileHeader {
    public final int count;
    public final long timestamp;
    public final int version;
    public final long size;

    public FileHeader(int count, int version, long timestamp, long size) {
        this.count = count;
        this.version = version;
        this.timestamp = timestamp;
        this.size = size;
    }

    /**
     * A file shorter than 24 bytes makes DataInputStream throw EOFException; bytes after the
     * record are ignored.
     */
    public static FileHeader load(File file) throws IOException {
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            return new FileHeader(input.readInt(), input.readInt(), input.readLong(), input.readLong());
        }
    }

    public final void save(File file) throws IOException {
        // Any existing file is deleted first without checking the result, and the stream then
        // creates the file anew.
        file.delete();
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(file))) {
            output.writeInt(count);
            output.writeInt(version);
            output.writeLong(timestamp);
            output.writeLong(size);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other != null && other instanceof FileHeader && count == ((FileHeader) other).count && timestamp == ((FileHeader) other).timestamp && version == ((FileHeader) other).version && size == ((FileHeader) other).size;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(version, timestamp, count, size);
    }
}

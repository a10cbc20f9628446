package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The on-disk form of a cached map tile (a CachedValue holding one or two MapTile layers): a
 * header, the tile key the record belongs to, then each layer's url, validators and image bytes.
 * The record's time is not stored: it is the file's modification time.
 */
public final class RecordCodec {
    public static final int MAGIC = 0x4D544C52;
    public static final int VERSION = 2;
    // One layer's image may take 1 MiB; two layers and their headers stay under the reader's cap.
    public static final int MAX_LAYER_BYTES = 1048576;

    private RecordCodec() {
    }

    public static byte[] encodeTile(String tileKey, CachedValue record) throws IOException {
        List layers = (List) record.value;
        if (layers == null || layers.isEmpty() || layers.size() > 2) {
            throw new IOException("Invalid map tile layer count");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeUTF(tileKey);
            out.writeInt(layers.size());
            for (Object item : layers) {
                MapTile tile = (MapTile) item;
                if (tile.data == null || tile.data.length > MAX_LAYER_BYTES) {
                    throw new IOException("Map tile layer exceeds size limit");
                }
                out.writeUTF(tile.url == null ? "" : tile.url);
                out.writeUTF(tile.etag);
                out.writeUTF(tile.lastModified);
                out.writeInt(tile.data.length);
                out.write(tile.data);
            }
        }
        return bytes.toByteArray();
    }

    /** A record for another key, a damaged record or trailing bytes fail with IOException. */
    public static CachedValue decodeTile(String tileKey, byte[] data, long timestamp) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("Unknown map tile record format");
        }
        if (!in.readUTF().equals(tileKey)) {
            throw new IOException("Map tile record belongs to another tile");
        }
        int count = in.readInt();
        if (count < 1 || count > 2) {
            throw new IOException("Invalid map tile layer count");
        }
        ArrayList layers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            String etag = in.readUTF();
            String lastModified = in.readUTF();
            int length = in.readInt();
            if (length < 0 || length > MAX_LAYER_BYTES) {
                throw new IOException("Map tile layer exceeds size limit");
            }
            byte[] image = new byte[length];
            in.readFully(image);
            layers.add(new MapTile(url, etag, lastModified, image));
        }
        if (in.read() >= 0) {
            throw new IOException("Map tile record has trailing bytes");
        }
        return new CachedValue(timestamp, layers);
    }

    /** Checks that the bytes read back decode to the same layers as the record written. */
    public static void verifyTile(String tileKey, byte[] data, CachedValue record) throws IOException {
        List written = (List) record.value;
        List read = (List) decodeTile(tileKey, data, record.timestamp).value;
        if (written.size() != read.size()) {
            throw new IOException("Map tile record verification failed");
        }
        for (int i = 0; i < written.size(); i++) {
            MapTile expected = (MapTile) written.get(i);
            MapTile actual = (MapTile) read.get(i);
            if (!(expected.url == null ? "" : expected.url).equals(actual.url) || !expected.etag.equals(actual.etag)
                    || !expected.lastModified.equals(actual.lastModified) || !Arrays.equals(expected.data, actual.data)) {
                throw new IOException("Map tile record verification failed");
            }
        }
    }
}

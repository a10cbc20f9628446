package unnamed;

/**
 * One downloaded map tile layer: the address it came from, the validators the server sent with
 * it (empty when absent) for the next conditional request, and the encoded image.
 */
public final class MapTile {
    public final String url;
    public final String etag;
    public final String lastModified;
    public final byte[] data;

    public MapTile(String url, String etag, String lastModified, byte[] data) {
        this.url = url;
        // Missing validators are kept as empty strings, so a revalidation simply skips them.
        this.etag = etag == null ? "" : etag;
        this.lastModified = lastModified == null ? "" : lastModified;
        this.data = data;
    }
}

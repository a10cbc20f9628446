package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Caps how much of a catalog download is read, whatever length the server declared. The kind
 * picks the catalog: 0 the POTA park catalog (32 MiB), 1 the SOTA summit catalog (64 MiB),
 * 2 the WWBOTA master list (8 MiB), 3 the WWFF directory (48 MiB). Reading past the cap fails
 * with an IOException rather than truncating silently.
 */
public final class SizeLimitedInputStream extends FilterInputStream {
    public final int kind;
    public final long limit;
    public long count;

    public SizeLimitedInputStream(InputStream in, int kind) {
        super(in);
        this.kind = kind;
        this.limit = limitFor(kind);
    }

    public static long limitFor(int kind) {
        switch (kind) {
            case 0:
                return 33_554_432L;
            case 1:
                return 67_108_864L;
            case 2:
                return 8_388_608L;
            default:
                return 50_331_648L;
        }
    }

    public static String labelFor(int kind) {
        switch (kind) {
            case 0:
                return "POTA complete park catalog";
            case 1:
                return "SOTA summit catalog";
            case 2:
                return "WWBOTA master list";
            default:
                return "WWFF directory";
        }
    }

    private void counted(long read) throws IOException {
        if (read > 0L) {
            count += read;
            if (count > limit) {
                throw new IOException(labelFor(kind) + " exceeds size limit");
            }
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            counted(1L);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        counted(read);
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        counted(skipped);
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}

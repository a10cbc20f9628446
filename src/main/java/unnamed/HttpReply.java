package unnamed;

/**
 * An HTTP reply read in full: the status, the Retry-After header (null when absent) and the body
 * bytes (empty when there was none).
 */
public final class HttpReply {
    public final int status;
    public final String retryAfter;
    public final byte[] body;

    public HttpReply(int status, String retryAfter, byte[] body) {
        this.status = status;
        this.retryAfter = retryAfter;
        this.body = body;
    }
}

package unnamed;

/**
 * An HTTP reply as the upload clients read it: the status code, the length announced by the
 * server (0 when not taken) and the body text ("" when there was none).
 */
public final class HttpResult {
    public final int code;
    public final int length;
    public final String body;

    public HttpResult(int code, int length, String body) {
        this.code = code;
        this.length = length;
        this.body = body;
    }
}

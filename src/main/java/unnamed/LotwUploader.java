/*
 * Uploads a gzip-compressed signed log to LoTW and turns the reply into one of four status codes.
 * The file is first checked for size and gzip magic bytes. It is then sent as a single multipart
 * form field over a connection that does not follow redirects. A reply counts as accepted or
 * rejected only when it has HTTP 200 and exactly one upload marker comment.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LotwUploader {
    /**
     * For example, the body "<!-- .UPL.  accepted -->" yields group "accepted " with its trailing
     * space, which trim() reduces to "accepted".
     */
    public static final Pattern RESPONSE_PATTERN = Pattern.compile("<!-- \\.UPL\\.\\s*([^-]+)\\s*-->");

    private static final int UPLOAD_INVALID = 0;
    private static final int UPLOAD_ACCEPTED = 1;
    private static final int UPLOAD_REJECTED = 2;
    private static final int UPLOAD_FAILED = 3;

    public final int uploadSigned(byte[] signedBuffer) throws IOException {
        // Null, files under 2 bytes and files over 262144 bytes (256 KiB) all return the invalid
        // code before any network use.
        if (signedBuffer == null || signedBuffer.length < 2 || signedBuffer.length > 256 * 1024) {
            Log3.warn("LoTW signed file is invalid or too large.");
            return UPLOAD_INVALID;
        }
        // Signed files must start with the gzip magic bytes.
        if ((signedBuffer[0] & 0xff) != 0x1f || (signedBuffer[1] & 0xff) != 0x8b) {
            Log3.warn("LoTW signed file is invalid or too large.");
            return UPLOAD_INVALID;
        }
        String boundary = "belleto-lotw-signed-v1";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"upfile\"; filename=\"belleto.tq8\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(signedBuffer);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        byte[] data = body.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url("https://lotw.arrl.org/lotw/upload")).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("User-Agent", "BelleTo/0.4.198");
            connection.setDoOutput(true);
            // Fixed-length streaming sends the exact body size, so the body must be fully built
            // before the connection opens its stream.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(data);
            }
            int code = connection.getResponseCode();
            HttpResult response;
            // Status 400 and above read the error stream; a missing stream is treated as an empty
            // body.
            try (InputStream responseStream = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (responseStream == null) {
                    response = new HttpResult(code, 4, "");
                } else {
                    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    int read;
                    while ((read = responseStream.read(buffer)) != -1) {
                        // The check runs before each write, so a reply over 16384 bytes fails with
                        // an IOException rather than growing without limit.
                        if (responseBytes.size() + read > 16 * 1024) {
                            throw new IOException("LoTW response is too large.");
                        }
                        responseBytes.write(buffer, 0, read);
                    }
                    response = new HttpResult(code, 4, responseBytes.toString(StandardCharsets.UTF_8.name()));
                }
            }
            // Redirects are not followed, so a 3xx reply also ends up here as a failed upload.
            if (response.code != 200) {
                return UPLOAD_FAILED;
            }
            Matcher matcher = RESPONSE_PATTERN.matcher(response.body);
            if (!matcher.find()) {
                return UPLOAD_FAILED;
            }
            String state = matcher.group(1).trim().toLowerCase(java.util.Locale.US);
            // A second marker makes the reply ambiguous, and it is reported as failed.
            if (matcher.find()) {
                return UPLOAD_FAILED;
            }
            if ("accepted".equals(state)) {
                return UPLOAD_ACCEPTED;
            }
            // Any state other than accepted or rejected counts as failed.
            return "rejected".equals(state) ? UPLOAD_REJECTED : UPLOAD_FAILED;
        } finally {
            // disconnect() runs on every path, including the thrown size error.
            connection.disconnect();
        }
    }
}

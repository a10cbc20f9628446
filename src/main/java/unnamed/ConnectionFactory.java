/*
 * Opens an HTTP connection for a given URL.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface ConnectionFactory {

    HttpURLConnection openConnection2(URL url) throws IOException;
}

/*
 * Downloads one attachment with an HTTP GET and returns an HttpResponse holding the HTTP code, a
 * status (the server's status header when it parses as an integer, else the HTTP code), the MIME
 * type and the body bytes. While the body is read, progress goes to the ResultCallback, and the
 * read stops early once the RequestInfo's phase turns 2. The stream and the connection are closed
 * on every path, including exceptions. attachmentUrl builds the address that request is given.
 */
package emailapp.transfer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Plain HTTP GET of an attachment, with progress.
 */
public final class HttpClient {

    public HttpClient() {
    }

    /**
     * The attachment address given by the server, with the download mode as a query parameter
     * (2 = the whole file).
     */
    public static String attachmentUrl(String path, int mode) {
        // Uses '?' when the path has no query yet and '&' otherwise; for example "/a/f" with mode
        // 2 gives "/a/f?mode=2", and "/a/f?id=7" gives "/a/f?id=7&mode=2".
        return path + (path.indexOf('?') == -1 ? "?" : "&") + "mode=" + mode;
    }

    public final HttpResponse request(String url, ResultCallback callback, String label,
                                      RequestInfo request) throws Exception {
        HttpResponse response = new HttpResponse();
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(url, Connector.READ, true);
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("X-Oz-ClientId", emailapp.prefs.AccountManager.storeKey);
            response.httpCode = conn.getResponseCode();
            response.status = response.httpCode;
            String status = conn.getHeaderField("X-Oz-Status");
            if (status != null) {
                try {
                    response.status = Integer.parseInt(status.trim());
                } catch (NumberFormatException e) {
                }
            }
            response.mimeType = conn.getType();
            // On any code other than 200, data is an empty array rather than null, so callers can
            // still read its length.
            if (response.httpCode != HttpConnection.HTTP_OK) {
                response.data = new byte[0];
                return response;
            }
            // getLength returns -1 when the server sends no length; then the buffer starts at 1024
            // bytes and no progress is reported.
            int length = (int) conn.getLength();
            in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
            byte[] chunk = new byte[2048];
            int n;
            while ((n = in.read(chunk)) != -1) {
                // Checked after each read but before the write, so the chunk read at cancellation
                // is dropped and data keeps only the bytes already written.
                if (request != null && request.phase == 2) {
                    response.status = 2011;
                    break;
                }
                out.write(chunk, 0, n);
                if (callback != null && length > 0) {
                    // Maps the bytes read onto 10 to 90 percent; with a length of 4000 and 2000
                    // bytes read, it reports 10 + 2000*80/4000 = 50.
                    callback.deliver(label, 10 + out.size() * 80 / length, null,
                            request == null ? null : request.tag, false);
                }
            }
            response.data = out.toByteArray();
            return response;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }
}

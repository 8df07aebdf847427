/*
 * Stand-in for the TotalCross SDK class totalcross.net.HttpStream, which no registry here serves.
 * It sends the request at once over java.net.HttpURLConnection and reads the reply's body by lines.
 */
package totalcross.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import totalcross.util.Hashtable;

public class HttpStream {

    private final HttpURLConnection connection;
    private final boolean ok;
    private final BufferedReader reader;

    public HttpStream(URI uri, Options options) throws IOException {
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestMethod(options.httpType.trim());
        connection.setReadTimeout(options.readTimeOut);
        for (Map.Entry<Object, Object> header : options.requestHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey().toString(), header.getValue().toString());
        }
        Charset charset = Charset.forName(options.charsetEncoding);
        if (options.contentType != null) {
            connection.setRequestProperty("Content-Type", options.contentType + "; charset=" + charset.name());
        }
        if (options.cookies != null) {
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<Object, Object> entry : options.cookies.entrySet()) {
                cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
            }
            connection.setRequestProperty("Cookie", cookie.toString());
        }
        if (options.postData != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(options.postData.getBytes(charset));
            }
        }
        int status = connection.getResponseCode();
        ok = status >= 200 && status < 300;
        InputStream body = ok ? connection.getInputStream() : connection.getErrorStream();
        reader = body == null ? null : new BufferedReader(new InputStreamReader(body, charset));
    }

    public boolean isOk() {
        return ok;
    }

    /**
     * The body's next line, or null at its end.
     */
    public String readLine() throws IOException {
        return reader == null ? null : reader.readLine();
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
        connection.disconnect();
    }

    public static class Options {

        public int readTimeOut;
        public String postData;
        public String httpType = "GET";
        public Hashtable requestHeaders = new Hashtable(5);

        private String contentType;
        private String charsetEncoding = "UTF-8";
        private Hashtable cookies;

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setCharsetEncoding(String charsetEncoding) {
            this.charsetEncoding = charsetEncoding;
        }

        public void setCookies(Hashtable cookies) {
            this.cookies = cookies;
        }
    }
}

// Test routing for the Dropbox stand-in: sends the SDK's https requests for *.dropboxapi.com / *.dropbox.com
// to DropboxStubServer's plain http port through a JVM-wide URLStreamHandlerFactory; the app's code is unchanged.
package dropboxstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;

public final class DropboxRouting {
    // Kept in a system property so that installs from other class loaders (test sandboxes) share one value.
    private static final String PORT = "dropboxstub.port";

    private DropboxRouting() {
    }

    /** Routes Dropbox hosts to 127.0.0.1:port; may be called again (e.g. with a new port). */
    public static synchronized void install(int port) throws IOException {
        boolean installed = System.getProperty(PORT) != null;
        System.setProperty(PORT, Integer.toString(port));
        if (installed) {
            return;
        }
        // A URL with the platform's https handler, captured before the factory replaces it; other hosts go through it.
        final URL platformHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return openConnection(url, Proxy.NO_PROXY);
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                String host = url.getHost();
                if (!host.endsWith(".dropboxapi.com") && !host.endsWith(".dropbox.com")) {
                    return new URL(platformHttps, url.toString()).openConnection(proxy);
                }
                int stubPort = Integer.parseInt(System.getProperty(PORT));
                return new Routed(url, new URL("http", "127.0.0.1", stubPort, url.getFile()));
            }
        });
    }

    /** An HttpsURLConnection (the SDK configures SSL on it) that hands every call to a plain http connection. */
    private static final class Routed extends HttpsURLConnection {
        private final HttpURLConnection c;

        Routed(URL url, URL target) throws IOException {
            super(url);
            c = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
        }

        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        /**
         * A fixed name, whereas a real HttpsURLConnection returns the negotiated suite and throws
         * IllegalStateException before it connects.
         */
        @Override public String getCipherSuite() { return "stub"; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        /**
         * Always an empty chain, whereas a real HttpsURLConnection gives the server's certificates
         * or throws SSLPeerUnverifiedException when the peer was not verified.
         */
        @Override public Certificate[] getServerCertificates() { return new Certificate[0]; }
        @Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setDoOutput(boolean on) { c.setDoOutput(on); }
        @Override public boolean getDoOutput() { return c.getDoOutput(); }
        @Override public void setConnectTimeout(int ms) { c.setConnectTimeout(ms); }
        @Override public void setReadTimeout(int ms) { c.setReadTimeout(ms); }
        @Override public void setUseCaches(boolean on) { c.setUseCaches(on); }
        @Override public void setAllowUserInteraction(boolean on) { c.setAllowUserInteraction(on); }
        @Override public void setChunkedStreamingMode(int length) { c.setChunkedStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { c.setFixedLengthStreamingMode(length); }
        @Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
        @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
    }
}

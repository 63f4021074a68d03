// Stand-in for Dropbox's upload endpoint (content.dropboxapi.com /2/files/upload), for tests: a local HTTP server
// that stores each uploaded body under its Dropbox path in a given folder and answers the file metadata the SDK reads.
package dropboxstub;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DropboxStubServer {
    private final File folder;
    private HttpServer server;
    private int uploads;

    public DropboxStubServer(File folder) {
        this.folder = folder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"/2/files/upload".equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 404, "text/plain", "Not Found");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token is accepted, unlike Dropbox, which answers 401 for a
            // token it did not issue.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                answer(exchange, 401, "application/json", "{\"error_summary\": \"invalid_access_token/...\", "
                        + "\"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            // Only path is read from Dropbox-API-Arg; mode, autorename and client_modified are
            // ignored, unlike Dropbox, where they decide conflicts and the reported client time.
            String path = pathOf(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            if (path == null) {
                answer(exchange, 400, "text/plain", "Error in call to API function \"files/upload\": missing path");
                return;
            }
            File target = new File(folder, path);
            target.getParentFile().mkdirs();
            // An existing file is always overwritten, unlike Dropbox, whose default add mode
            // reports a conflict instead.
            long size = Files.copy(body, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            int n;
            synchronized (this) {
                n = ++uploads;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = format.format(new Date());
            answer(exchange, 200, "application/json", "{\".tag\": \"file\", \"name\": \"" + json(target.getName())
                    + "\", \"id\": \"id:stub" + n + "\", \"client_modified\": \"" + now + "\", \"server_modified\": \""
                    + now + "\", \"rev\": \"" + String.format("%09x", n) + "\", \"size\": " + size
                    + ", \"path_lower\": \"" + json(path.toLowerCase()) + "\", \"path_display\": \"" + json(path)
                    + "\"}");
        }
    }

    private static String pathOf(String arg) throws IOException {
        if (arg == null) {
            return null;
        }
        try (JsonParser parser = new JsonFactory().createParser(arg)) {
            while (parser.nextToken() != null) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME && "path".equals(parser.getCurrentName())
                        && parser.getParsingContext().getParent().inRoot()) {
                    parser.nextToken();
                    return parser.getText();
                }
            }
        }
        return null;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

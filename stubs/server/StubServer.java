/*
 * Both servers send every path to handle, and the two lists are copy-on-write so each server's
 * thread can append while a caller reads them; start must run before stop, which assumes the HTTP
 * server exists.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's config, catalog and feedback servers. It serves the files of a folder
 * over HTTP and HTTPS, answers 404 for what isn't there, and records the query of each HTTPS request
 * to /webservices/feedback.php (kept in feedbackQueries() and printed as "feedback: QUERY"). Each path
 * it has answered is kept in served().
 *
 * Run: java stubs/server/StubServer.java FOLDER [HTTP_PORT [HTTPS_PORT KEYSTORE PASSWORD]]
 */
public class StubServer {

    private final Path root;
    private final List<String> feedback = new CopyOnWriteArrayList<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    public StubServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /**
     * Listens on the loopback address; an HTTPS port below 1 leaves HTTPS off.
     */
    public void start(int httpPort, int httpsPort, Path keystore, String password) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        if (httpsPort > 0) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handle);
            https.start();
        }
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    public List<String> feedbackQueries() {
        return feedback;
    }

    public List<String> served() {
        return served;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/webservices/feedback.php") && exchange instanceof HttpsExchange) {
            String query = exchange.getRequestURI().getRawQuery();
            feedback.add(query == null ? "" : query);
            System.out.println("feedback: " + query);
            body = "OK".getBytes();
        } else {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json"
                        : path.endsWith(".png") ? "image/png" : "application/octet-stream");
            } else {
                status = 404;
                body = "Not found".getBytes();
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        served.add(path);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int httpsPort = args.length > 4 ? Integer.parseInt(args[2]) : 0;
        StubServer server = new StubServer(Paths.get(args[0]));
        server.start(httpPort, httpsPort, args.length > 4 ? Paths.get(args[3]) : null, args.length > 4 ? args[4] : null);
        System.out.println("serving " + server.root + " on http " + httpPort + (httpsPort > 0 ? ", https " + httpsPort : ""));
    }
}

// Stand-in for the host's Java web apps, used on machines without them; not a real product app.
// Serves GET / and GET /health on --server.port=N (default 8080).
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.jar.Manifest;

public class DemoApp {
    public static void main(String[] args) throws Exception {
        int port = 8080;
        for (String a : args) {
            if (a.startsWith("--server.port=")) port = Integer.parseInt(a.substring("--server.port=".length()));
        }
        String version = version();
        String home = "demo " + version + " on port " + port + "\n";
        HttpServer server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int code = path.equals("/") || path.equals("/health") ? 200 : 404;
            String body = path.equals("/") ? home : path.equals("/health") ? "UP" : "not found\n";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("DemoApp " + version + " listening on " + port);
    }

    /** Implementation-Version of the jar; the unnamed package gets none, so read the manifest as a fallback. */
    static String version() {
        String v = DemoApp.class.getPackage().getImplementationVersion();
        if (v == null) {
            try (InputStream in = DemoApp.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
                v = in == null ? null : new Manifest(in).getMainAttributes().getValue("Implementation-Version");
            } catch (Exception e) {
                v = null;
            }
        }
        return v == null ? "dev" : v;
    }
}

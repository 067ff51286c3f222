// Stand-in for the app's two backends, run on this machine: the current API (ApiClient: config,
// verify, log under /quanolin/api/) and the older version's backend (Leaf_main: init and purchase
// under /snap/). Config and init are read from the JSON files beside this one on each request;
// verify and purchase refuse every purchase (this stands for a licence server); log prints the
// form it gets and accepts it. Point the app here with -Dquanolin.server=http://127.0.0.1:PORT.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalServer {
    private final HttpServer server;
    private final Path dir;

    /** Binds to the loopback address on port (0 picks a free one); the JSON files are read from dir. */
    public LocalServer(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/quanolin/api/config", ex -> reply(ex, () -> file("config.json")));
        server.createContext("/quanolin/api/verify", ex -> reply(ex, () -> refuse(ex, "{\"isPremium\":false,\"timestamp\":0}")));
        server.createContext("/quanolin/api/log", ex -> reply(ex, () -> log(ex)));
        server.createContext("/snap/init", ex -> reply(ex, () -> file("init.json")));
        server.createContext("/snap/purchase", ex -> reply(ex, () -> refuse(ex, "{\"status\":\"refused\"}")));
    }

    public LocalServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for -Dquanolin.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String file(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    private static String refuse(HttpExchange ex, String answer) throws IOException {
        System.out.println("LocalServer: refused " + ex.getRequestURI().getPath() + " " + form(ex));
        return answer;
    }

    private static String log(HttpExchange ex) throws IOException {
        System.out.println("LocalServer: log " + form(ex));
        return "{\"status\":\"ok\"}";
    }

    private static String form(HttpExchange ex) throws IOException {
        return URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    private interface Answer {
        String get() throws IOException;
    }

    /** 200 with the answer as JSON, or 500 with the error when the answer cannot be made (a missing file). */
    private static void reply(HttpExchange ex, Answer answer) throws IOException {
        int code = 200;
        String body;
        try {
            body = answer.get();
        } catch (NoSuchFileException e) {
            code = 500;
            body = "{\"error\":\"missing " + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the server: args [port] [dir], by default 8080 and stubs/localserver. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/localserver");
        LocalServer local = new LocalServer(port, dir).start();
        System.out.println("LocalServer: serving on " + local.url() + " (-Dquanolin.server=" + local.url() + ")");
    }
}

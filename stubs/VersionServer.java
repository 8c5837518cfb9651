// Stand-in für die Versionsdatei der Website (AppInfo.VERSION_CHECK_URL), die von hier aus nicht erreichbar ist.
// Kleiner HTTP-Server auf 127.0.0.1, liefert /version.txt mit der angegebenen Version.
// Start: java stubs/VersionServer.java <port> <version>
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class VersionServer {
    public static void main(String[] args) throws Exception {
        byte[] body = (args[1] + "\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/version.txt", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("VersionServer: http://127.0.0.1:" + args[0] + "/version.txt -> " + args[1]);
    }
}

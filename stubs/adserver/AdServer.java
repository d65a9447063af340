// Stand-in ad server for the example (an ad service is not rebuilt here): serves the files of a
// folder on GET and answers POST (tracking) with 204, printing each request line.
// Start it from the project folder: java stubs/adserver/AdServer.java 8000 [folder, stubs/adserver]

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/adserver").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol());
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(204, -1);
            } else if (file.startsWith(folder) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Ad server on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}

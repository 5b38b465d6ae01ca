// Stand-in for the game's index server, for a build without the bundled index.ini: it serves
// one index file as a chunk (a 4-byte length, then the bytes) at /index on localhost, the path
// that the JAD's INK-URL names. Run: java stubs/IndexServer.java PORT INDEX_FILE
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IndexServer {
    public static void main(String[] args) throws Exception {
        byte[] index = Files.readAllBytes(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/index", exchange -> {
            exchange.sendResponseHeaders(200, 4 + index.length);
            DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
            out.writeInt(index.length);
            out.write(index);
            out.close();
        });
        server.start();
        System.out.println("Serving " + args[1] + " at http://localhost:" + args[0] + "/index");
    }
}

// Stand-in for the Bedrock account lookup web service: not the real one. It answers from a data file of made-up accounts.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

public final class LookupService {
    public static final String PATH = "/api/lookup/bedrock/";

    private LookupService() {
    }

    /**
     * GET PATH + name answers 200 with the account's floodgateuid (new UUID(0, xuid), as Floodgate forms it) for a
     * gamertag of the data file, matched ignoring case, and 404 for any other name. Port 0 takes a free port.
     */
    public static HttpServer start(int port, Path accounts) throws IOException {
        Map<String, Long> xuids = new HashMap<>();
        for (String line : Files.readAllLines(accounts)) {
            String[] fields = line.split(",");
            if (!line.startsWith("#") && fields.length == 2) {
                xuids.put(fields[0].trim().toLowerCase(), Long.parseLong(fields[1].trim()));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            Long xuid = xuids.get(name.toLowerCase());
            byte[] body = (xuid == null ? "{\"error\":\"not found\"}"
                    : "{\"gamertag\":\"%s\",\"xuid\":\"%d\",\"floodgateuid\":\"%s\"}".formatted(name, xuid, new UUID(0, xuid)))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(xuid == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** java -cp server-stand-in.jar standin.LookupService PORT [ACCOUNTS_FILE] */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/accounts.csv"));
        System.out.println("Lookup stand-in at http://localhost:%d%s".formatted(server.getAddress().getPort(), PATH));
    }
}

/*
 * Stand-in for the servers the app's remote tracks need and that can't be had here: the remote host
 * (files and M3U playlists under stubs/www, served as they are) and a SHOUTcast-v1-style live station.
 * The station's stream, /live, sends <root>/live.wav's tone in a loop with icy- headers for as long as
 * the client stays connected; /live/7.html answers "current,status,peak,max,unique,bitrate,song title"
 * with the real number of clients on the stream now.
 *
 * Start from the project root: java stubs/server/StubServer.java [port, default 8765] [root, default stubs/www]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Stand-in station - Looping tone";

    final Path root;
    int current, peak;
    final Set<String> unique = new HashSet<>();

    StubServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/www"));
        System.out.println("Stand-in server on http://localhost:" + server.getAddress().getPort() + "/ (Ctrl-C stops it)");
    }

    /** Starts the server on port (0: any free one) over root; stop it with stop(0). */
    public static HttpServer start(int port, Path root) throws IOException {
        StubServer stub = new StubServer(root);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", stub::serveFile);
        server.createContext("/live", stub::serveStation);
        server.start();
        return server;
    }

    void serveFile(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    void serveStation(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] wav = Files.readAllBytes(root.resolve("live.wav"));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int bitrate = header.getInt(28) * 8 / 1000; // byte rate of the fmt chunk, in kbit/s
        if (path.equals("/live/7.html")) {
            String line;
            synchronized (this) {
                line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + bitrate + "," + SONG_TITLE;
            }
            send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
            return;
        }
        if (!path.equals("/live") && !path.equals("/live/")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        // A streamed WAV: the header with open-ended sizes once, then the data chunk again and again.
        int data = 12;
        while (!new String(wav, data, 4, StandardCharsets.US_ASCII).equals("data"))
            data += 8 + ((header.getInt(data + 4) + 1) & ~1);
        byte[] head = Arrays.copyOf(wav, data + 8);
        ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(data + 4, -1);
        byte[] tone = Arrays.copyOfRange(wav, data + 8, data + 8 + header.getInt(data + 4));
        int slice = header.getInt(28) / 10; // a tenth of a second

        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Stand-in station");
        exchange.getResponseHeaders().set("icy-genre", "Test");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-pub", "0");
        synchronized (this) {
            peak = Math.max(peak, ++current);
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            out.write(head);
            // Ends when the client goes away: the write fails.
            for (int at = 0, n; ; at = (at + n) % tone.length) {
                out.write(tone, at, n = Math.min(slice, tone.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server stopped
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the HTTP gateway that DropMe's ProxyConnection speaks to, which can't be had:
 * an HTTP server on 127.0.0.1 that carries an IRC connection for a phone that may open only
 * HTTP connections.
 *   GET  /open?pwd=PASSWORD&host=HOST&port=PORT  opens the TCP connection; answers its id
 *                                                (403 wrong password, 502 unreachable)
 *   POST /send?id=ID                             writes the body to it
 *   GET  /recv?id=ID                             hands over and clears what it received
 *                                                (410 once it has closed and all was handed over)
 *   GET  /close?id=ID                            closes it
 *
 *   java stubs/Gateway.java PORT PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Gateway {
    static class Session {
        Socket socket;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        boolean closed;
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final AtomicInteger ids = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        String password = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, password);
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void handle(HttpExchange exchange, String password) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/open")) {
            if (!password.equals(query.get("pwd"))) {
                reply(exchange, 403, "wrong password");
                return;
            }
            Session session = new Session();
            try {
                session.socket = new Socket(query.get("host"), Integer.parseInt(query.get("port")));
            } catch (IOException e) {
                reply(exchange, 502, e.toString());
                return;
            }
            String id = Integer.toString(ids.incrementAndGet());
            sessions.put(id, session);
            new Thread(() -> receive(session)).start();
            reply(exchange, 200, id);
            return;
        }
        Session session = sessions.get(query.get("id"));
        if (session == null) {
            reply(exchange, 404, "no such session");
        } else if (path.equals("/send")) {
            session.socket.getOutputStream().write(exchange.getRequestBody().readAllBytes());
            reply(exchange, 200, "");
        } else if (path.equals("/recv")) {
            byte[] data;
            synchronized (session) {
                data = session.received.toByteArray();
                session.received.reset();
                if (data.length == 0 && session.closed) {
                    sessions.remove(query.get("id"));
                    reply(exchange, 410, "closed");
                    return;
                }
            }
            reply(exchange, 200, data);
        } else if (path.equals("/close")) {
            sessions.remove(query.get("id"));
            session.socket.close();
            reply(exchange, 200, "");
        } else {
            reply(exchange, 404, "no such request");
        }
    }

    static void receive(Session session) {
        byte[] buffer = new byte[4096];
        try (InputStream in = session.socket.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (session) {
                    session.received.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
        }
        synchronized (session) {
            session.closed = true;
        }
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
        exchange.close();
    }
}

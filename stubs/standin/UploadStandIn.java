/*
 * Stand-in web service for the Imgur and TwitPic servers, which can't be reached here. It takes
 * the uploads that ImgurUploader and TwitPicUploader send, keeps each picture and serves it back
 * at the address it answers with:
 *   POST /2/upload.json        (Imgur) part "image"; answers {"upload":{"links":{"original":...}}}
 *   POST /api/uploadAndPost    (TwitPic) parts username, password, message, media; takes only the
 *                              account it was started with, else answers 401
 *   GET  /i/{id}               the picture kept under id
 *   GET  /m/{id}               the message kept with a TwitPic picture
 * Start: java -cp target/classes standin.UploadStandIn PORT USERNAME PASSWORD (on 127.0.0.1).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadStandIn {
    private final HttpServer mServer;
    private final String mUsername;
    private final String mPassword;
    private final Map<String, byte[]> mPictures = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> mMessages = new ConcurrentHashMap<String, String>();
    private final AtomicInteger mNextId = new AtomicInteger(1);

    public static void main(String[] args) throws IOException {
        UploadStandIn server = new UploadStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Imgur:   " + server.address() + "/2/upload.json");
        System.out.println("TwitPic: " + server.address() + "/api/uploadAndPost");
    }

    /** Starts the service on 127.0.0.1 at the port (0 takes a free one). */
    public UploadStandIn(int port, String username, String password) throws IOException {
        mUsername = username;
        mPassword = password;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        // The image part's bytes are stored exactly as sent, so a base64 string or an image URL in
        // that field is kept as text rather than read as a picture, unlike Imgur's own upload,
        // which accepted either.
        if (post && path.equals("/2/upload.json")) {
            Map<String, byte[]> parts = parts(exchange);
            if (!parts.containsKey("image")) {
                answer(exchange, 400, "{\"error\":{\"message\":\"No image\"}}");
                return;
            }
            String id = keep(parts.get("image"));
            answer(exchange, 200, "{\"upload\":{\"image\":{\"hash\":\"" + id + "\"},\"links\":{\"original\":\""
                    + address() + "/i/" + id + "\"}}}");
        } else if (post && path.equals("/api/uploadAndPost")) {
            Map<String, byte[]> parts = parts(exchange);
            if (!mUsername.equals(text(parts.get("username"))) || !mPassword.equals(text(parts.get("password")))) {
                answer(exchange, 401, "<rsp stat=\"fail\"><err code=\"1001\" msg=\"Invalid twitter username or password\"/></rsp>");
                return;
            }
            if (!parts.containsKey("media")) {
                answer(exchange, 400, "<rsp stat=\"fail\"><err code=\"1002\" msg=\"Image not found\"/></rsp>");
                return;
            }
            String id = keep(parts.get("media"));
            mMessages.put(id, text(parts.get("message")));
            answer(exchange, 200, "<rsp status=\"ok\"><mediaid>" + id + "</mediaid><mediaurl>" + address()
                    + "/i/" + id + "</mediaurl></rsp>");
        } else if (!post && path.startsWith("/i/") && mPictures.containsKey(path.substring(3))) {
            send(exchange, 200, mPictures.get(path.substring(3)));
        } else if (!post && path.startsWith("/m/") && mMessages.containsKey(path.substring(3))) {
            answer(exchange, 200, mMessages.get(path.substring(3)));
        } else {
            answer(exchange, 404, "not found");
        }
    }

    private String keep(byte[] picture) {
        String id = String.valueOf(mNextId.getAndIncrement());
        mPictures.put(id, picture);
        return id;
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return parts;
        // ISO-8859-1 keeps one char a byte, so the binary parts come back whole
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + 9);
        int start = body.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int end = body.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = body.indexOf("\r\n\r\n", headersStart);
            if (end < 0 || headersEnd < 0 || headersEnd > end) break;
            String headers = body.substring(headersStart, headersEnd);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = end + 2;
        }
        return parts;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

// Stand-in for the rider app's backend: the HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that
// serves the backend's paths, the paths of the services around it and Google's web APIs, and the Java
// calls tests use to play the SMS gateway, the driver's app, push delivery and the card gateway.
package backend;

import com.elsarix.gidicab_rider.utilities.GetEncrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/** The backend stand-in; each instance keeps its own state. */
public class Server {

    private static final byte[] PLACEHOLDER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPYsO8oSYhhVMOohuGrAQA4kjMf26XwGQAAAABJRU5ErkJggg==");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Backend backend;
    private volatile String failingPath;

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        backend = new Backend("http://127.0.0.1:" + http.getAddress().getPort(), GetEncrypt.md5Encrypt());
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + server.url());
    }

    // ---------------------------------------------------------------- Java calls for tests

    private <T> T locked(Supplier<T> call) {
        synchronized (backend) {
            try {
                return call.get();
            } finally {
                backend.notifyAll();
            }
        }
    }

    /** The SMS gateway: the last OTP sent to a mobile, e.g. "+2348012345678". */
    public String lastOtp(String mobile) {
        return locked(() -> backend.lastOtp(mobile));
    }

    /** A registered rider with a password, ready to sign in. */
    public Backend.User addUser(String mobile, String password, String firstName, String lastName, String email) {
        return locked(() -> backend.addUser(mobile, password, firstName, lastName, email));
    }

    /** The registered rider with this mobile, or null; tests may set its public fields (wallet, borrowLimit, ...). */
    public Backend.User user(String mobile) {
        return locked(() -> backend.user(mobile));
    }

    public void creditWallet(String mobile, double amount, String description) {
        locked(() -> {
            backend.creditWallet(mobile, amount, description);
            return null;
        });
    }

    /** The id of the trip booked last (now, later, or re-requested), or null. */
    public String lastTripId() {
        return locked(() -> backend.lastTripId);
    }

    public String tripStatus(String tripId) {
        return locked(() -> backend.tripStatus(tripId));
    }

    /** The driver's app accepts the trip; returns the driver id. */
    public String driverAccept(String tripId) {
        return locked(() -> backend.driverAccept(tripId));
    }

    /** The driver's app moves the trip on to WAITING, RUNNING, STOPPED, PENDINGPAY or COMPLETED. */
    public void driverStatus(String tripId, String status) {
        locked(() -> {
            backend.driverStatus(tripId, status);
            return null;
        });
    }

    public void driverCancel(String tripId) {
        locked(() -> {
            backend.driverCancel(tripId);
            return null;
        });
    }

    public void driverChat(String tripId, String message) {
        locked(() -> {
            backend.driverChat(tripId, message);
            return null;
        });
    }

    public void beginFutureTrip(String tripId) {
        locked(() -> {
            backend.beginFutureTrip(tripId);
            return null;
        });
    }

    public void supportReply(String threadId, String message) {
        locked(() -> {
            backend.supportReply(threadId, message);
            return null;
        });
    }

    public void adminNotify(String mobile, String message) {
        locked(() -> {
            backend.adminNotify(mobile, message);
            return null;
        });
    }

    public String couponNotify(String mobile, String code, String description, double amount) {
        return locked(() -> backend.couponNotify(mobile, code, description, amount));
    }

    /** Push delivery: the data payloads queued for a device token (the FCM token sent by updategcmid). */
    public List<Map<String, String>> takePushes(String deviceToken) {
        return locked(() -> backend.takePushes(deviceToken));
    }

    /** The card gateway deciding every card charge; CardGateway.DECLINE_ALL unless test code sets another. */
    public void setCardGateway(CardGateway gateway) {
        locked(() -> backend.gateway = gateway == null ? CardGateway.DECLINE_ALL : gateway);
    }

    /** A driver with this id (e.g. "DRV10") and a Mini cab comes online and circles near the riders. */
    public void addDriver(String id) {
        locked(() -> backend.drivers.add(new Backend.Driver(id, "Sade", "Bello", Backend.CABS[0], "LSR 310 KA", "Kia Rio", 4.5)));
    }

    /** Every call of this path fails with HTTP 500, as a broken server would; null for none. */
    public void setFailingPath(String path) {
        failingPath = path;
    }

    /** How long send_trip_request waits for a driver to accept (default 120 s). */
    public void setRequestWait(long millis) {
        locked(() -> backend.requestWait = millis);
    }

    /** Every later answer of this path carries this value for the key wherever it occurs, e.g. a driver not rated yet: "rating", "". */
    public void answerField(String path, String key, String value) {
        locked(() -> backend.fields.computeIfAbsent(path, k -> new HashMap<>()).put(key, value));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Backend.P p = params(ex);
            if (path.equals(failingPath)) {
                send(ex, 500, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/public_html/images/") || path.startsWith("/maps/api/staticmap")) {
                byte[] image = locked(() -> backend.images.get(path.substring(path.lastIndexOf('/') + 1)));
                image = image == null ? PLACEHOLDER : image;
                send(ex, 200, image[0] == (byte) 0xFF ? "image/jpeg" : "image/png", image);
                return;
            }
            Map<String, Object> answer = locked(() -> backend.call(path, p));
            send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8", Json.write(answer == null
                    ? Json.obj("status", false, "message", "Unknown path " + path) : answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    Json.write(Json.obj("status", false, "message", "Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters plus the body: form-encoded, multipart/form-data (fields and files) or a JSON object. */
    private static Backend.P params(HttpExchange ex) throws IOException {
        Backend.P p = new Backend.P();
        form(ex.getRequestURI().getRawQuery(), p.m);
        byte[] body;
        try (InputStream in = ex.getRequestBody(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            body = out.toByteArray();
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), p);
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            if (text.trim().startsWith("{"))
                Json.readFlat(text, p.m);
            else
                form(text, p.m);
        }
        return p;
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Backend.P p) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split), value = part.substring(split + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            String name = head.replaceFirst("(?s).*?name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename="))
                p.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            else
                p.m.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}

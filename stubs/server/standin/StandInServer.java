// Stand-in for the repair shop's server, written for local runs and tests; it is not the real server.
// An HTTPS server on 127.0.0.1 (self-signed certificate made at start) that answers the paths the
// inspection app posts to, working on the data file that ShopData keeps.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** The seed data, copied when start() is given a data file that does not exist yet. */
    static final String SEED = System.getProperty("standin.seed", "stubs/server/shop-data.json");
    private static final String ERROR_KEY = "<Message>k__BackingField";
    private static final String INVALID_TOKEN = "Invalid session token.";
    private static SSLContext ssl; // made once per JVM (per class loader): keytool takes a moment

    private final HttpsServer http;
    private final ExecutorService pool;
    private final ShopData shop;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private record Reply(int status, String type, byte[] body) { }

    private StandInServer(int port, ShopData shop) throws Exception {
        this.shop = shop;
        this.http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        this.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        this.http.setExecutor(pool);
        this.http.createContext("/", this::handle);
        this.http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with this data file, copying the seed data there if it does not exist. */
    public static StandInServer start(int port, Path dataFile) throws Exception {
        if (!Files.exists(dataFile)) {
            if (dataFile.getParent() != null) Files.createDirectories(dataFile.getParent());
            Files.copy(Paths.get(SEED), dataFile);
        }
        return new StandInServer(port, new ShopData(dataFile));
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Drops every issued session token, so the next call is answered "Invalid session token.". */
    public void forgetSessions() { sessions.clear(); }

    /** The current data as JSON text (what the data file holds). */
    public String dataJson() { return shop.json(); }

    /**
     * Runs until killed. -Dstandin.port (default 8443); -Dstandin.data: a data file used (and changed)
     * directly; without it, stubs/server/shop-data.json is copied afresh to target/standin/shop-data.json
     * (relative to the working directory) and that copy is used.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.port", 8443);
        String given = System.getProperty("standin.data");
        Path dataFile;
        if (given != null && !given.isEmpty()) {
            dataFile = Paths.get(given);
        } else {
            dataFile = Paths.get("target", "standin", "shop-data.json");
            Files.createDirectories(dataFile.getParent());
            Files.copy(Paths.get(SEED), dataFile, StandardCopyOption.REPLACE_EXISTING);
            Path files = dataFile.resolveSibling(dataFile.getFileName() + ".files");
            if (Files.isDirectory(files)) {
                try (Stream<Path> s = Files.walk(files)) {
                    for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
                }
            }
        }
        StandInServer server = start(port, dataFile);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server listening on https://127.0.0.1:" + server.port());
        System.out.println("Data file: " + dataFile.toAbsolutePath());
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            Reply r;
            try {
                if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) throw new ShopData.Fail(405, "Only POST is supported.");
                r = route(ex.getRequestURI().getPath().replaceFirst("^/+", "").toLowerCase(Locale.ROOT), body, ex);
            } catch (ShopData.Fail f) {
                r = error(f.status, f.getMessage());
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                r = error(400, "The request could not be read: " + e.getMessage());
            } catch (RuntimeException e) {
                r = error(500, "Server error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.body.length == 0) {
                ex.sendResponseHeaders(r.status, -1);
            } else {
                ex.sendResponseHeaders(r.status, r.body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, byte[] body, HttpExchange ex) {
        switch (path) {
            case "serverservice.svc/serverservice/loginv2": {
                JsonObject settings = shop.settings();
                settings.addProperty("sessionToken", login(json(body)));
                return ok(settings);
            }
            case "serverservice.svc/serverservice/loginlite":
                return ok(new JsonPrimitive(login(json(body))));
            default:
                break;
        }
        if (!sessions.contains(cookie(ex, "SessionToken"))) throw new ShopData.Fail(400, INVALID_TOKEN);
        switch (path) {
            case "vehicleservice.svc/vehicleservice/vehicles":
                return ok(shop.vehicles(json(body)));
            case "workorderservice.svc/workorderservice/openwolist":
                return ok(shop.openWorkOrders(ShopData.bool(ShopData.obj(json(body), "options"), "includeEstimates")));
            case "inspectionservice.svc/inspectionservice/inpectionsbyvehicle":
                return ok(shop.inspectionsByVehicle(ShopData.str(json(body), "vehicleId")));
            case "inspectionservice.svc/inspectionservice/inpectionsbywo":
                return ok(shop.inspectionsByWO(ShopData.str(json(body), "woNumber")));
            case "inspectionservice.svc/inspectionservice/inpectionbywoandinspectnum": {
                JsonObject b = json(body);
                JsonObject found = shop.inspection(ShopData.str(b, "woNumber"), ShopData.intOf(b.get("inspectNum")));
                return found == null ? new Reply(200, "application/json; charset=utf-8", new byte[0]) : ok(found);
            }
            case "inspectionservice.svc/inspectionservice/templates":
                return ok(shop.templates());
            case "inspectionservice.svc/inspectionservice/inspectionsavev3": {
                JsonObject inspection = ShopData.obj(json(body), "inspection");
                if (inspection == null) throw new ShopData.Fail(400, "No inspection was sent.");
                return ok(new JsonPrimitive(shop.saveInspection(inspection)));
            }
            case "inspectionservice.svc/inspectionservice/inspectionremovev2": {
                JsonObject b = json(body);
                boolean removed = shop.removeInspection(ShopData.str(b, "woNumber"), ShopData.intOf(b.get("inspectNum")));
                return ok(new JsonPrimitive(removed ? "True" : "False"));
            }
            case "filestreamingservice.svc/filestreamingservice/fileupload":
                return upload(body);
            case "filestreamingservice.svc/filestreamingservice/filedownload": {
                byte[][] hf = shop.download(handler(json(body)));
                byte[] len = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(hf[0].length).array();
                byte[] out = new byte[8 + hf[0].length + hf[1].length];
                System.arraycopy(len, 0, out, 0, 8);
                System.arraycopy(hf[0], 0, out, 8, hf[0].length);
                System.arraycopy(hf[1], 0, out, 8 + hf[0].length, hf[1].length);
                return new Reply(200, "application/octet-stream", out);
            }
            case "filestreamingservice.svc/filestreamingservice/filedownloadthumbnail":
                return new Reply(200, "image/jpeg", shop.thumbnail(handler(json(body))));
            case "fileservice.svc/fileservice/deletefile":
                return ok(new JsonPrimitive(shop.deleteFile(handler(json(body))) ? "True" : "False"));
            case "fileservice.svc/fileservice/updatefilemetadata":
                return ok(new JsonPrimitive(shop.updateFileMetadata(handler(json(body)))));
            default:
                throw new ShopData.Fail(404, "The server has no service at " + path + ".");
        }
    }

    private String login(JsonObject b) {
        if (!shop.checkLogin(ShopData.str(b, "username"), ShopData.str(b, "password"))) {
            throw new ShopData.Fail(400, "Login Failed|The user name or password is not correct.");
        }
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        return token;
    }

    /**
     * Upload body: the metadata length in decimal digits, that many bytes of {"fileHandler": ...}
     * JSON, then the file bytes (FileFullUploadRequest). A plain JSON body ahead of the digits is skipped.
     */
    private Reply upload(byte[] b) {
        int i = b.length > 0 && b[0] == '{' ? endOfJsonObject(b) : 0;
        int start = i;
        long metaLen = 0;
        while (i < b.length && b[i] >= '0' && b[i] <= '9' && i - start < 10) metaLen = metaLen * 10 + (b[i++] - '0');
        if (i == start || metaLen > b.length - i) throw new ShopData.Fail(400, "The upload is not framed as length, metadata, file.");
        JsonObject meta = json(Arrays.copyOfRange(b, i, i + (int) metaLen));
        byte[] content = Arrays.copyOfRange(b, i + (int) metaLen, b.length);
        return ok(new JsonPrimitive(shop.upload(handler(meta), content)));
    }

    private static int endOfJsonObject(byte[] b) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < b.length; i++) {
            byte c = b[i];
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return b.length;
    }

    private static JsonObject handler(JsonObject b) {
        JsonObject h = ShopData.obj(b, "fileHandler");
        if (h == null) throw new ShopData.Fail(400, "No fileHandler was sent.");
        return h;
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(s);
        if (!e.isJsonObject()) throw new ShopData.Fail(400, "The request body is not a JSON object.");
        return e.getAsJsonObject();
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return "";
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                }
            }
        }
        return "";
    }

    private Reply ok(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty(ERROR_KEY, message);
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ TLS

    /** A self-signed certificate for 127.0.0.1/localhost, made with the JDK's keytool in a temp folder. */
    private static synchronized SSLContext sslContext() throws Exception {
        if (ssl != null) return ssl;
        char[] pass = UUID.randomUUID().toString().toCharArray();
        Path dir = Files.createTempDirectory("standin-tls");
        Path store = dir.resolve("standin.p12");
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, pass); }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory kmf;
        SSLContext ctx;
        try { // the JDK's own provider, in case another one (e.g. Conscrypt under Robolectric) is installed first
            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception e) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ctx = SSLContext.getInstance("TLS");
        }
        kmf.init(ks, pass);
        ctx.init(kmf.getKeyManagers(), null, null);
        ssl = ctx;
        return ssl;
    }
}

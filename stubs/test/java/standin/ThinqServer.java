/*
 * One HTTPS server on a free loopback port answers every path: serve() logs and reads each
 * request, handle() picks the file, OAuth or /v1 branch, and service() turns /v1 calls into Robot
 * calls and, for control-sync, into MQTT messages through the broker. Tests steer it through its
 * public volatile fields and read back what the app sent from requests, messageIds and commands.
 * The CA keys and certificate are static, so every instance in the class loader shares them.
 * serverContext() also replaces the JVM's default SSL context, and stop() does not restore it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the ThinQ cloud: the service server (/v1/...), the OAuth server (/oauth/1.0/...)
 * and the file server (/files/...) on one HTTPS port of 127.0.0.1. The certificate is made here,
 * for 127.0.0.1, and start() makes the JVM trust it by default. The app reaches it through the
 * AppPrefs THINQ/OAUTH server URIs (thinqUri(), oauthUri()). Each path has one branch in handle()
 * or service(); add endpoints there. Robolectric tests that start it need @ConscryptMode(OFF): the
 * JDK's TLS does not start under Robolectric's Conscrypt provider.
 */
public class ThinqServer {

    public final Robot robot;
    /** The x-emp-token the service accepts; any other gets resultCode "0102". */
    public volatile String empToken = "emp-token-0";
    /** The refresh token the OAuth server accepts. */
    public volatile String refreshToken = "refresh-token";
    /** gateway-uri's racUri. */
    public volatile String racUri = "";
    /** thinqRacAuth's answer when the robot refuses its camera (a 75xx code); null: it accepts. */
    public volatile String cameraRefusal;
    public volatile String langPackVer = "1.0";
    public final Map<String, String> langPack = Collections.synchronizedMap(Robot.packTexts());
    /** Files served under /files/{name}; modeljson and langpack are made from the robot. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    /** "METHOD path?query" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** x-message-id of each control-sync, in order. */
    public final List<String> messageIds = new CopyOnWriteArrayList<>();
    /** command of each control-sync, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    /** The MQTT broker the robot publishes through (null: none); /route names it. */
    public volatile MqttBroker broker;
    /** The subscription topics handed out with client certificates; the robot publishes on each. */
    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private static KeyPair caKeys;
    private static X509Certificate caCert;

    private HttpsServer server;
    private ExecutorService executor;
    /** How long the robot takes for each step of a started guard. */
    static final long GUARD_STEP_MS = 1500;
    private int tokenCount;
    private final AtomicInteger clientCount = new AtomicInteger();

    public ThinqServer(Robot robot) {
        this.robot = robot;
    }

    public ThinqServer start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public String baseUri() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** AppPrefs THINQ_SERVER_URI. */
    public String thinqUri() {
        return baseUri() + "/v1";
    }

    /** AppPrefs OAUTH_SERVER_URI. */
    public String oauthUri() {
        return baseUri();
    }

    /** The server side of the certificate, which the JVM is made to trust; shared by the HTTPS stand-ins. */
    static SSLContext serverContext() throws Exception {
        makeCertificate();
        trustInJvm();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", caKeys.getPrivate(), new char[0], new Certificate[]{caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static KeyPair caKeys() {
        return caKeys;
    }

    public static X509Certificate caCertificate() {
        return caCert;
    }

    /** A self-signed CA certificate for 127.0.0.1, made once per class loader. */
    private static synchronized void makeCertificate() throws Exception {
        if (caCert != null) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1, O=ThinQ stand-in");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, caKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        caCert = new JcaX509CertificateConverter().setProvider("SUN").getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(caKeys.getPrivate())));
    }

    /** Makes the certificate trusted by the JVM's default SSL context and HTTPS connections. */
    private static void trustInJvm() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("thinq-standin", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + exchange.getRequestURI());
            byte[] body = readAll(exchange.getRequestBody());
            handle(exchange, method, path, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(exchange, 500, "{\"error\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    private void handle(HttpExchange exchange, String method, String path, String body) throws IOException {
        if (path.startsWith("/files/")) {
            byte[] file = file(path.substring("/files/".length()));
            if (file == null) {
                reply(exchange, 404, new byte[0]);
            } else {
                reply(exchange, 200, file);
            }
        } else if (path.equals("/oauth/1.0/datetime")) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            JsonObject result = new JsonObject();
            result.addProperty("date", format.format(new Date()));
            result.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            reply(exchange, 200, result.toString());
        } else if (path.equals("/oauth/1.0/oauth2/token") && "POST".equals(method)) {
            token(exchange, form(body));
        } else if (path.startsWith("/v1/")) {
            String service = path.substring("/v1".length());
            String token = exchange.getRequestHeaders().getFirst("x-emp-token");
            // A request with no x-emp-token header passes. Only a token that is present but
            // different gets 0102. After a refresh, the earlier token no longer matches, because
            // token() replaces empToken.
            if (token != null && !token.equals(empToken)) {
                reply(exchange, 200, result("0102", null));
            } else {
                service(exchange, method, service, body);
            }
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!"refresh_token".equals(form.get("grant_type")) || !refreshToken.equals(form.get("refresh_token"))) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "invalid_grant");
            error.addProperty("message", "unknown refresh token");
            JsonObject result = new JsonObject();
            result.add("error", error);
            reply(exchange, 400, result.toString());
            return;
        }
        synchronized (this) {
            // Each refresh hands out a new token (emp-token-1, emp-token-2, ...) and keeps the
            // refresh token unchanged. A value a test set in empToken before a refresh is
            // overwritten.
            empToken = "emp-token-" + (++tokenCount);
        }
        JsonObject result = new JsonObject();
        result.addProperty("access_token", empToken);
        // No expiry is enforced here: a token stays valid until the next refresh replaces it,
        // whatever expires_in says.
        result.addProperty("expires_in", "3600");
        result.addProperty("refresh_token", refreshToken);
        reply(exchange, 200, result.toString());
    }

    private void service(HttpExchange exchange, String method, String path, String body) throws IOException {
        String devicePath = "/service/devices/" + robot.deviceId;
        if (path.equals(devicePath) && "GET".equals(method)) {
            reply(exchange, 200, result("0000", robot.status()));
        } else if (path.equals(devicePath + "/control-sync") && "POST".equals(method)) {
            String messageId = exchange.getRequestHeaders().getFirst("x-message-id");
            messageIds.add(messageId);
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            commands.add(string(request, "command"));
            JsonObject data = new JsonObject();
            String code = robot.control(string(request, "ctrlKey"), string(request, "command"), string(request, "dataValue"),
                    request.has("dataSetList") && request.get("dataSetList").isJsonObject() ? request.getAsJsonObject("dataSetList") : null, data);
            JsonObject result = new JsonObject();
            result.add("data", data);
            reply(exchange, 200, result(code, result));
            // Closing here lets the app have its HTTP answer before the 150 ms pause and the MQTT
            // messages that follow.
            exchange.close();
            // Then the robot, having acted, answers over MQTT too: its new state (a query changes none), then the
            // result with the request's id.
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!Robot.UNKNOWN_COMMAND.equals(code) && !string(request, "command").startsWith("Get")) {
                publish(robot.report());
            }
            publish(robot.controlResult(messageId, code, data));
            // Results the control still owes (the map's FILE packets) carry the same id.
            for (JsonObject more : robot.takeResults()) {
                publish(robot.controlResult(messageId, code, more));
            }
            publishReports();
            if ("StartHomeGuard".equals(string(request, "command")) && "0000".equals(code)) {
                executor.execute(this::guardMovesOn);
            }
        } else if (path.equals("/service/users/client") && "POST".equals(method)) {
            reply(exchange, 200, result("0000", null));
        } else if (path.equals("/service/users/client/certificate") && "POST".equals(method)) {
            certificate(exchange, body);
        } else if (path.equals("/route")) {
            JsonObject result = new JsonObject();
            result.addProperty("mqttServer", "ssl://127.0.0.1:" + (broker != null ? broker.port() : 8883));
            reply(exchange, 200, result("0000", result));
        } else if (path.equals(devicePath + "/fileList") && "POST".equals(method)) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            JsonObject result = new JsonObject();
            String code = robot.fileList(string(request, "ctrlKey"), string(request, "command"), request.get("dataValue"),
                    baseUri() + "/files/photo/", result);
            reply(exchange, 200, result(code, result));
            publishReports();
        } else if (path.equals("/service/application/modeljson")) {
            JsonObject result = new JsonObject();
            result.addProperty("modelJsonVer", robot.modelJsonVer);
            result.addProperty("modelJsonUri", baseUri() + "/files/modeljson");
            reply(exchange, 200, result("0000", result));
        } else if (path.equals("/service/application/langpack")) {
            JsonObject result = new JsonObject();
            result.addProperty("langPackVer", langPackVer);
            result.addProperty("langPackUri", baseUri() + "/files/langpack");
            reply(exchange, 200, result("0000", result));
        } else if (path.equals("/service/application/gateway-uri")) {
            JsonObject result = new JsonObject();
            result.addProperty("racUri", racUri);
            result.addProperty("appUpdateYn", "N");
            reply(exchange, 200, result("0000", result));
        } else if (path.equals("/backend/rac/thinqRacAuth") && "POST".equals(method)) {
            // RAC auth for the phone to reach this user's robot camera
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            boolean ok = robot.deviceId.equals(string(request, "deviceId")) && empToken.equals(string(request, "token"));
            // A wrong device or token gives 0106, which takes precedence over any cameraRefusal
            // that is set.
            reply(exchange, 200, result(!ok ? "0106" : cameraRefusal != null ? cameraRefusal : "0000", null));
        } else if (path.startsWith("/service/devices/")) {
            // Any other device path, including one for another deviceId, is answered with status
            // 200 and 0106.
            reply(exchange, 200, result("0106", null));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    /** The started guard: the robot goes to its guard position, then watches there; a stop on the way ends it. */
    private void guardMovesOn() {
        String[] steps = {"MONITORING", "MONITORING_MOVING", "MONITORING_DETECTING"};
        for (int i = 1; i < steps.length; i++) {
            try {
                Thread.sleep(GUARD_STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!robot.moveOn(steps[i - 1], steps[i])) {
                return;
            }
            publish(robot.report());
        }
    }

    /** Publishes the robot's queued reports (Robot.reports) as state reports. */
    public void publishReports() {
        for (String report : robot.takeReports()) {
            publish(report);
        }
    }

    /** Publishes a message of the robot on every handed-out topic. */
    public void publish(String json) {
        MqttBroker mqtt = broker;
        if (mqtt != null) {
            synchronized (topics) {
                for (String topic : topics) {
                    mqtt.publish(topic, json);
                }
            }
        }
    }

    /**
     * Signs the CSR (base64 DER without padding) with the CA and hands out a subscription topic
     * whose third segment is the client's MQTT id: the x-client-id, or a new one when it is empty.
     */
    private void certificate(HttpExchange exchange, String body) throws IOException {
        String csr = string(JsonParser.parseString(body).getAsJsonObject(), "csr");
        String clientId = exchange.getRequestHeaders().getFirst("x-client-id");
        if (clientId == null || clientId.isEmpty()) {
            // Ids from the counter run client-1, client-2 and so on. A repeated x-client-id adds
            // no second topic, since topics is a set.
            clientId = "client-" + clientCount.incrementAndGet();
        }
        String pem;
        try {
            pem = signCsr(csr, clientId);
        } catch (Exception e) {
            reply(exchange, 200, result("0110", null));
            return;
        }
        String topic = "app/clients/" + clientId + "/push";
        topics.add(topic);
        JsonArray subscriptions = new JsonArray();
        subscriptions.add(topic);
        JsonObject result = new JsonObject();
        result.addProperty("certificatePem", pem);
        result.add("subscriptions", subscriptions);
        reply(exchange, 200, result("0000", result));
    }

    private static String signCsr(String csr, String clientId) throws Exception {
        String padded = csr;
        // Restores the base64 padding that the CSR is sent without. For example, a 22-character
        // string gets two '=' to reach 24.
        while (padded.length() % 4 != 0) {
            padded += "=";
        }
        JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(padded));
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 365L * 86400000L), new X500Name("CN=" + clientId),
                request.getPublicKey());
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        X509Certificate cert = new JcaX509CertificateConverter().setProvider("SUN").getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(caKeys.getPrivate())));
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private byte[] file(String name) {
        // Entries put in files take precedence over the generated modeljson, langpack and photo/
        // files of the same name.
        if (files.containsKey(name)) {
            return files.get(name);
        }
        if (name.startsWith("photo/")) {
            return robot.photoFile(name.substring("photo/".length()));
        }
        if ("modeljson".equals(name)) {
            return robot.modelFile().toString().getBytes(StandardCharsets.UTF_8);
        }
        if ("langpack".equals(name)) {
            JsonObject pack = new JsonObject();
            synchronized (langPack) {
                for (Map.Entry<String, String> text : langPack.entrySet()) {
                    pack.addProperty(text.getKey(), text.getValue());
                }
            }
            JsonObject file = new JsonObject();
            file.add("pack", pack);
            return file.toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String result(String code, JsonObject result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", code);
        if (result != null) {
            reply.add("result", result);
        }
        return reply.toString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}

// Stand-in for the app's WCF SOAP services (SOAP 1.1, http://tempuri.org/) and its OpenID token
// service: a small loopback HTTPS server (key and certificate for 127.0.0.1 in stubs/standin.p12)
// whose state comes from stubs/standin-data.json.
package com.renvaro.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves the SOAP services at https://127.0.0.1:PORT/&lt;env&gt;/&lt;ServiceKey&gt;.svc (discovery at any
 * path ending in Discovery.svc) and the OpenID endpoints under /token. Start it with
 * {@link #start(int)} in-process or with main(port [uploadFolder]).
 */
public final class StandInServer {

    static final List<String> SERVICE_KEYS = Arrays.asList("Discovery", "Identity", "DeviceSettings",
            "IntegrationWorkflow", "Messaging", "Logging", "TaskQueue", "TaskResources", "ReferenceData");
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String TEMPURI = "http://tempuri.org/";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** An authorization code waiting to be exchanged at the token endpoint. */
    private static final class AuthCode {
        String user, clientId, redirectUri, challenge, method;
        long expiresAt;
    }

    /** Password of stubs/standin.p12, the keystore (PKCS12) that clients also take as trust store. */
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final HttpsServer http;
    private final ExecutorService executor;
    private final StandInData data;
    private final SoapServices services;
    private final String baseUrl;
    private final Map<String, AuthCode> codes = new ConcurrentHashMap<>();

    private StandInServer(int port, File uploadFolder) throws IOException {
        data = StandInData.load();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        baseUrl = "https://127.0.0.1:" + http.getAddress().getPort();
        services = new SoapServices(data, uploadFolder, baseUrl);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0 = any free port) without an upload folder. */
    public static StandInServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts a server on the port; uploaded logs, attachments and task messages also go to the folder. */
    public static StandInServer start(int port, File uploadFolder) throws IOException {
        StandInServer server = new StandInServer(port, uploadFolder);
        System.out.println("Stand-in server listening on " + server.baseUrl);
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** https://127.0.0.1:PORT */
    public String getBaseUrl() {
        return baseUrl;
    }

    public StandInData getData() {
        return data;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** TLS with the key and self-signed certificate of stubs/standin.p12 under the working directory. */
    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Unusable keystore stubs/standin.p12: " + e, e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = args.length > 1 ? new File(args[1]) : null;
        start(port, folder);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/token/") || path.equals("/token")) {
                handleToken(ex, path.substring("/token".length()));
            } else if (path.endsWith(".svc")) {
                handleSoap(ex, path);
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "Stand-in server error: " + e);
        } finally {
            ex.close();
        }
    }

    // SOAP

    private void handleSoap(HttpExchange ex, String path) throws IOException {
        String[] parts = path.substring(1).split("/");
        String key = parts[parts.length - 1].substring(0, parts[parts.length - 1].length() - 4);
        boolean known = SERVICE_KEYS.contains(key)
                && (key.equals("Discovery") || (parts.length == 2 && data.environment(parts[0]) != null));
        if (!known) {
            send(ex, 404, "text/plain", "No service at " + path);
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "The " + key + " service takes SOAP 1.1 POST requests");
            return;
        }
        String operation = null;
        try {
            Document doc = parse(ex.getRequestBody().readAllBytes());
            Element envelope = doc.getDocumentElement();
            Element header = child(envelope, "Header");
            Element body = child(envelope, "Body");
            List<Element> ops = children(body);
            if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_NS.equals(envelope.getNamespaceURI()) || ops.isEmpty()) {
                throw new SoapServices.SoapFault(null, "Not a SOAP 1.1 envelope with a body");
            }
            Element op = ops.get(0);
            operation = op.getLocalName();
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            String expected = TEMPURI + "I" + key + "Service/" + operation;
            if (action != null && !action.replace("\"", "").trim().equals(expected)) {
                throw new SoapServices.SoapFault(null, "SOAPAction " + action + " does not match " + expected);
            }
            String result;
            try {
                result = services.run(new SoapServices.Call(key, op,
                        SoapServices.textOf(child(header, "UserName")), SoapServices.textOf(child(header, "PassToken"))));
            } catch (RuntimeException e) {
                throw new SoapServices.SoapFault(null, "The server was unable to process the request: " + e);
            }
            StringBuilder sb = new StringBuilder("<").append(operation).append("Response xmlns=\"").append(TEMPURI).append("\">");
            if (result != null) {
                sb.append('<').append(operation).append("Result>").append(result).append("</").append(operation).append("Result>");
            }
            sb.append("</").append(operation).append("Response>");
            send(ex, 200, "text/xml; charset=utf-8", envelope(sb.toString()));
        } catch (SoapServices.SoapFault f) {
            StringBuilder sb = new StringBuilder("<s:Fault><faultcode>s:Client</faultcode><faultstring>")
                    .append(SoapServices.esc(f.getMessage())).append("</faultstring>");
            if (f.code != null) {
                sb.append("<detail><ServiceFault xmlns=\"").append(TEMPURI).append("\">")
                        .append(SoapServices.el("ErrorCode", f.code.toString()))
                        .append(SoapServices.el("Message", f.getMessage())).append("</ServiceFault></detail>");
            }
            sb.append("</s:Fault>");
            System.out.println("Stand-in " + key + "/" + operation + " fault " + f.code + ": " + f.getMessage());
            send(ex, 500, "text/xml; charset=utf-8", envelope(sb.toString()));
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    private static Document parse(byte[] xml) throws SoapServices.SoapFault {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new SoapServices.SoapFault(null, "Malformed request XML: " + e.getMessage());
        }
    }

    /** The first child element with the local name (case ignored), or null. */
    static Element child(Element parent, String localName) {
        for (Element e : children(parent)) if (localName.equalsIgnoreCase(e.getLocalName())) return e;
        return null;
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (SoapServices.isElement(n)) list.add((Element) n);
        }
        return list;
    }

    // OpenID token service

    private void handleToken(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/.well-known/openid-configuration": {
                // This discovery document carries only the endpoints, response types and challenge
                // methods. OpenID Connect Discovery also requires jwks_uri,
                // subject_types_supported and id_token_signing_alg_values_supported, and none of
                // them are here.
                ObjectNode doc = JSON.createObjectNode();
                doc.put("issuer", baseUrl + "/token");
                doc.put("authorization_endpoint", baseUrl + "/token/connect/authorize");
                doc.put("token_endpoint", baseUrl + "/token/connect/token");
                doc.put("end_session_endpoint", baseUrl + "/token/connect/endsession");
                doc.putArray("response_types_supported").add("code");
                doc.putArray("code_challenge_methods_supported").add("S256").add("plain");
                send(ex, 200, "application/json", doc.toString());
                return;
            }
            case "/connect/authorize":
                authorize(ex, q);
                return;
            case "/connect/token": {
                Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                ObjectNode reply;
                synchronized (data) {
                    reply = token(f);
                }
                send(ex, reply.has("error") ? 400 : 200, "application/json", reply.toString());
                return;
            }
            case "/connect/endsession":
                endSession(ex, q);
                return;
            default:
                send(ex, 404, "text/plain", "Not found: /token" + path);
        }
    }

    /** Auto-approves the sign-in for the data file's OpenID user and redirects back with a code. */
    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        StandInData.User user = data.user(data.oidcUser);
        if (redirect == null || q.get("client_id") == null) {
            send(ex, 400, "text/plain", "redirect_uri and client_id are required");
            return;
        }
        if (!"code".equals(q.get("response_type")) || user == null) {
            redirect(ex, redirect, "error", user == null ? "access_denied" : "unsupported_response_type", "state", q.get("state"));
            return;
        }
        AuthCode c = new AuthCode();
        c.user = user.name;
        c.clientId = q.get("client_id");
        c.redirectUri = redirect;
        c.challenge = q.get("code_challenge");
        c.method = q.getOrDefault("code_challenge_method", "plain");
        c.expiresAt = System.currentTimeMillis() + 5 * 60 * 1000;
        String code = StandInData.randomText();
        codes.put(code, c);
        redirect(ex, redirect, "code", code, "state", q.get("state"));
    }

    private ObjectNode token(Map<String, String> f) {
        String grant = String.valueOf(f.get("grant_type"));
        StandInData.User user;
        String clientId = f.get("client_id");
        if (grant.equals("authorization_code")) {
            // The client_id sent with the code is never compared with the one the code was issued
            // for, and client credentials are never checked. The ID token audience is taken from
            // the code instead. An OAuth 2.0 token endpoint makes sure the code was issued to the
            // client that redeems it.
            AuthCode c = f.get("code") == null ? null : codes.remove(f.get("code"));
            if (c == null || c.expiresAt < System.currentTimeMillis()) {
                return error("invalid_grant", "Unknown, used or expired authorization code");
            }
            if (f.get("redirect_uri") != null && !f.get("redirect_uri").equals(c.redirectUri)) {
                return error("invalid_grant", "redirect_uri does not match the authorization request");
            }
            if (c.challenge != null && !c.challenge.equals(challengeOf(f.get("code_verifier"), c.method))) {
                return error("invalid_grant", "code_verifier does not match the code_challenge");
            }
            user = data.user(c.user);
            clientId = c.clientId;
        } else if (grant.equals("refresh_token")) {
            String refresh = f.get("refresh_token");
            StandInData.Token t = data.liveToken(refresh, "refresh");
            if (t == null) return error("invalid_grant", "Unknown, used or expired refresh token");
            data.tokens.remove(refresh);
            user = data.user(t.user);
        } else {
            return error("unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
        }
        ObjectNode reply = JSON.createObjectNode();
        reply.put("access_token", data.issueToken(user, "pass"));
        reply.put("token_type", "Bearer");
        reply.put("expires_in", data.tokenLifetimeMs / 1000);
        reply.put("refresh_token", data.issueToken(user, "refresh"));
        // The ID token is built fresh for both grants, so a refresh also returns a new ID token.
        reply.put("id_token", idToken(user, clientId));
        return reply;
    }

    private static String challengeOf(String verifier, String method) {
        if (verifier == null) return null;
        if ("plain".equals(method)) return verifier;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(StandInData.sha256(verifier));
    }

    private String idToken(StandInData.User user, String clientId) {
        ObjectNode claims = JSON.createObjectNode();
        claims.put("sub", user.name);
        claims.put("preferred_username", user.name);
        claims.put("name", user.displayName);
        claims.put("iss", baseUrl + "/token");
        claims.put("aud", clientId == null ? "app" : clientId);
        claims.put("exp", (System.currentTimeMillis() + data.tokenLifetimeMs) / 1000);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The ID token is unsigned, with header {"alg":"none"} and an empty signature part, and it
        // has no iat claim. An OpenID Connect provider signs its ID tokens and always includes
        // iat.
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Ends all tokens of the user named by id_token_hint and redirects to post_logout_redirect_uri. */
    private void endSession(HttpExchange ex, Map<String, String> q) throws IOException {
        String hint = q.get("id_token_hint");
        if (hint != null) {
            try {
                // This only base64-decodes the payload part of the hint. It checks no signature,
                // issuer or audience, so any sub it finds ends that user's tokens.
                JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(hint.split("\\.")[1]));
                data.endTokens(claims.path("sub").asText());
            } catch (RuntimeException | IOException e) {
                send(ex, 400, "text/plain", "id_token_hint is not an ID token");
                return;
            }
        }
        String back = q.get("post_logout_redirect_uri");
        if (back == null) {
            send(ex, 200, "text/plain", "Signed out");
        } else {
            redirect(ex, back, "state", q.get("state"));
        }
    }

    private static ObjectNode error(String code, String description) {
        ObjectNode e = JSON.createObjectNode();
        e.put("error", code);
        e.put("error_description", description);
        return e;
    }

    /** Sends a 302 to the address with the name/value pairs added to its query (null values left out). */
    private static void redirect(HttpExchange ex, String address, String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder(address);
        char sep = address.indexOf('?') < 0 ? '?' : '&';
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] == null) continue;
            sb.append(sep).append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8).replace("+", "%20"));
            sep = '&';
        }
        ex.getResponseHeaders().set("Location", sb.toString());
        ex.sendResponseHeaders(302, -1);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // Says so when the connection ends here, so the client does not reuse it.
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
            ex.getResponseHeaders().set("Connection", "close");
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

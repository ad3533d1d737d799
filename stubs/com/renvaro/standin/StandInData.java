// Stand-in for the state behind the app's WCF SOAP services and OpenID token service: users, tokens,
// messages, uploads, task resources and reference data, seeded from stubs/standin-data.json.
package com.renvaro.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * In-memory state of the stand-in server. Everything starts from the data file; the operations then
 * change it (passwords, tokens, message statuses, uploads). Public getters let tests look at it.
 */
public final class StandInData {

    /** One user of the data file. */
    static final class User {
        String name;
        String password;
        String displayName;
        byte[] encryptionKey;
        long passwordExpiresAt;
        boolean mfa;
        String verificationCode;
        boolean authenticateUserOnly;
        final List<String[]> permissions = new ArrayList<>();
        final Map<String, String> properties = new LinkedHashMap<>();
    }

    /** One message sent to a user. */
    static final class Message {
        UUID id;
        String to, from, subject, content, status;
        long sentAt;
    }

    /** One reference data file with its transport bytes. */
    static final class RefFile {
        String name, type;
        int version;
        boolean compressed;
        byte[] data, transport;
        String checksum;
    }

    /** A live token: who it is for, when it ends and, for OpenID tokens, its kind. */
    static final class Token {
        final String user;
        final long expiresAt;
        final String kind;

        Token(String user, long expiresAt, String kind) {
            this.user = user;
            this.expiresAt = expiresAt;
            this.kind = kind;
        }
    }

    static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The environments the discovery service knows, and those that sign in through the token service. */
    final List<String> environments = new ArrayList<>();
    final List<String> tokenServiceEnvironments = new ArrayList<>();
    long tokenLifetimeMs = 8 * 60 * 60 * 1000L;
    String oidcUser;
    /** Authenticate refuses app versions below this one, with the message and the update URL. */
    int minimumClientVersion;
    String clientUpdateMessage, clientUpdateUrl;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> deviceSettings = new LinkedHashMap<>();
    final Map<UUID, Message> messages = new LinkedHashMap<>();
    final Map<String, byte[]> taskResources = new LinkedHashMap<>();
    final Map<String, String> taskResourceAliases = new ConcurrentHashMap<>();
    final Map<String, RefFile> referenceFiles = new LinkedHashMap<>();
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    final Map<String, String> pendingVerifications = new ConcurrentHashMap<>();
    final Map<String, String> logEntries = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, byte[]> logAttachments = Collections.synchronizedMap(new LinkedHashMap<>());
    final List<String> taskMessages = Collections.synchronizedList(new ArrayList<>());
    final List<String> requestNames = new ArrayList<>();

    /**
     * Reads the data file named by the system property standin.data, else the class path resource
     * standin-data.json, else stubs/standin-data.json under the working directory.
     */
    static StandInData load() throws IOException {
        String named = System.getProperty("standin.data");
        if (named != null) return parse(Files.readAllBytes(new File(named).toPath()));
        try (InputStream in = StandInData.class.getResourceAsStream("/standin-data.json")) {
            if (in != null) return parse(in.readAllBytes());
        }
        File file = new File("stubs/standin-data.json");
        if (!file.isFile()) {
            throw new IOException("Stand-in data file not found: " + file.getAbsolutePath());
        }
        return parse(Files.readAllBytes(file.toPath()));
    }

    static StandInData parse(byte[] json) throws IOException {
        JsonNode root = new ObjectMapper().readTree(json);
        StandInData d = new StandInData();
        long now = System.currentTimeMillis();
        for (JsonNode e : root.path("environments")) {
            d.environments.add(e.path("name").asText());
            if (e.path("tokenService").asBoolean(false)) d.tokenServiceEnvironments.add(e.path("name").asText());
        }
        d.tokenLifetimeMs = root.path("tokenLifetimeMinutes").asLong(480) * 60 * 1000;
        d.oidcUser = root.path("oidcUser").asText(null);
        JsonNode update = root.path("clientUpdate");
        d.minimumClientVersion = update.path("minimumVersion").asInt(0);
        d.clientUpdateMessage = update.path("message").asText(null);
        d.clientUpdateUrl = update.path("updateUrl").asText(null);
        for (JsonNode u : root.path("users")) {
            User user = new User();
            user.name = u.path("userName").asText();
            user.password = u.path("password").asText();
            user.displayName = u.path("displayName").asText(user.name);
            user.encryptionKey = sha256(u.path("keyText").asText(user.name));
            user.passwordExpiresAt = now + u.path("passwordExpiryDays").asLong(90) * DAY_MS;
            user.mfa = u.path("mfa").asBoolean(false);
            user.verificationCode = u.path("verificationCode").asText(null);
            user.authenticateUserOnly = u.path("authenticateUserOnly").asBoolean(false);
            for (JsonNode p : u.path("permissions")) {
                String text = p.asText();
                int slash = text.indexOf('/');
                user.permissions.add(new String[] {text.substring(0, slash), text.substring(slash + 1)});
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = u.path("properties").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                user.properties.put(e.getKey(), e.getValue().asText());
            }
            d.users.put(key(user.name), user);
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = root.path("deviceSettings").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            d.deviceSettings.put(e.getKey(), e.getValue().asText());
        }
        for (JsonNode m : root.path("messages")) {
            Message msg = new Message();
            msg.id = UUID.fromString(m.path("id").asText());
            msg.to = key(m.path("to").asText());
            msg.from = m.path("from").asText();
            msg.subject = m.path("subject").asText();
            msg.content = m.path("content").asText();
            msg.status = m.path("status").asText("Created");
            msg.sentAt = now - m.path("minutesAgo").asLong(0) * 60 * 1000;
            d.messages.put(msg.id, msg);
        }
        for (JsonNode r : root.path("taskResources")) d.taskResources.put(r.path("name").asText(), content(r));
        for (JsonNode r : root.path("referenceData")) {
            RefFile f = new RefFile();
            f.name = r.path("fileName").asText();
            f.type = r.path("fileType").asText("Resource");
            f.version = r.path("version").asInt(1);
            f.compressed = r.path("compressed").asBoolean(false);
            f.data = content(r);
            f.transport = f.compressed ? gzip(f.data) : f.data;
            f.checksum = md5Hex(f.data);
            d.referenceFiles.put(f.name, f);
        }
        for (JsonNode n : root.path("requestNames")) d.requestNames.add(n.asText());
        return d;
    }

    /**
     * The entry's "content" text, a zip of its "zip" object (entry name to text), or its "seed" text
     * repeated line by line up to "size" bytes.
     */
    private static byte[] content(JsonNode entry) {
        if (entry.has("content")) return entry.path("content").asText().getBytes(StandardCharsets.UTF_8);
        if (entry.has("zip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Iterator<Map.Entry<String, JsonNode>> it = entry.path("zip").fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> e = it.next();
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue().asText().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
        String seed = entry.path("seed").asText("block");
        int size = entry.path("size").asInt(1024);
        StringBuilder sb = new StringBuilder(size + 64);
        for (int line = 1; sb.length() < size; line++) sb.append(seed).append(' ').append(line).append('\n');
        sb.setLength(size);
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Lower-cased user name with any "Tenant\" prefix removed. */
    static String key(String userName) {
        if (userName == null) return null;
        int slash = userName.lastIndexOf('\\');
        return userName.substring(slash + 1).trim().toLowerCase(Locale.ROOT);
    }

    /** The environment's name as the data file spells it, or null when there is no such environment. */
    String environment(String name) {
        for (String e : environments) {
            if (e.equalsIgnoreCase(name == null ? null : name.trim())) return e;
        }
        return null;
    }

    User user(String userName) {
        return userName == null ? null : users.get(key(userName));
    }

    /** Issues a random token for the user: refresh tokens live 30 days, others the configured lifetime. */
    String issueToken(User user, String kind) {
        String token = randomText();
        long life = "refresh".equals(kind) ? 30 * DAY_MS : tokenLifetimeMs;
        tokens.put(token, new Token(key(user.name), System.currentTimeMillis() + life, kind));
        return token;
    }

    /** The live token's entry, or null when unknown or expired (expired ones are dropped). */
    Token liveToken(String token, String kind) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || !t.kind.equals(kind)) return null;
        if (t.expiresAt < System.currentTimeMillis()) {
            tokens.remove(token);
            return null;
        }
        return t;
    }

    /** Ends every token of the user (sign-out). */
    void endTokens(String userName) {
        String k = key(userName);
        tokens.values().removeIf(t -> t.user.equals(k));
    }

    static String randomText() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // Read access for tests and the start command.

    /** The current password of a user, or null for an unknown user. */
    public String getPassword(String userName) {
        User u = user(userName);
        return u == null ? null : u.password;
    }

    /** The server-side status of a message (Created, Received, Read, Deleted), or null. */
    public String getMessageStatus(UUID id) {
        synchronized (this) {
            Message m = messages.get(id);
            return m == null ? null : m.status;
        }
    }

    /** Uploaded logs by entry id, as unzipped text. */
    public Map<String, String> getLogEntries() {
        synchronized (logEntries) {
            return new LinkedHashMap<>(logEntries);
        }
    }

    /** Uploaded attachments keyed "logEntryId/originalFileName". */
    public Map<String, byte[]> getLogAttachments() {
        synchronized (logAttachments) {
            return new LinkedHashMap<>(logAttachments);
        }
    }

    /** Task messages received, each as "TaskId MessageName Format: content text". */
    public List<String> getTaskMessages() {
        synchronized (taskMessages) {
            return new ArrayList<>(taskMessages);
        }
    }

    /** True while the token is a live SOAP pass token for someone. */
    public boolean isTokenLive(String token) {
        return liveToken(token, "pass") != null;
    }
}

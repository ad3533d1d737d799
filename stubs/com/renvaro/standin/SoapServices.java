// Stand-in for the operations of the app's WCF SOAP services (Discovery, Identity, Device Settings,
// Integration Workflow, Messaging, Logging, Task Queue, Task Resources, Reference Data).
package com.renvaro.standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Runs one SOAP operation against the state and returns the inner XML of its OperationResult
 * (null for void operations). Failures are thrown as {@link SoapFault}.
 */
final class SoapServices {

    /** A SOAP fault; code null means a raw fault without a ServiceFault detail. */
    static final class SoapFault extends Exception {
        final Integer code;

        SoapFault(Integer code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One incoming call: operation element plus the credentials of the header. */
    static final class Call {
        final String service;
        final String operation;
        final Element body;
        final String userName;
        final String passToken;

        Call(String service, Element body, String userName, String passToken) {
            this.service = service;
            this.operation = body.getLocalName();
            this.body = body;
            this.userName = userName;
            this.passToken = passToken;
        }

        /** Text of the named child of the operation element, null when absent or nil. */
        String text(String name) {
            return textOf(StandInServer.child(body, name));
        }

        int integer(String name) throws SoapFault {
            String t = text(name);
            try {
                return Integer.parseInt(t.trim());
            } catch (RuntimeException e) {
                throw new SoapFault(null, "Parameter " + name + " is not a number: " + t);
            }
        }

        byte[] bytes(String name) throws SoapFault {
            String t = text(name);
            try {
                return t == null ? new byte[0] : Base64.getMimeDecoder().decode(t.trim());
            } catch (IllegalArgumentException e) {
                throw new SoapFault(null, "Parameter " + name + " is not base64");
            }
        }
    }

    static final int TOKEN_FAULT = 54004;
    private static final int BLOCK = 131072;
    private final StandInData data;
    private final File uploadFolder;
    private final String baseUrl;

    SoapServices(StandInData data, File uploadFolder, String baseUrl) {
        this.data = data;
        this.uploadFolder = uploadFolder;
        this.baseUrl = baseUrl;
    }

    static String textOf(Element e) {
        if (e == null || "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
            return null;
        }
        return e.getTextContent();
    }

    /** Operations anyone may call; all others need a live pass token for the header's user. */
    private static final List<String> ANONYMOUS = Arrays.asList(
            "GetEnvironment", "Authenticate", "AuthenticateUser", "GetAllDeviceSettings");

    String run(Call c) throws SoapFault {
        StandInData.User caller = null;
        if (!ANONYMOUS.contains(c.operation)) {
            StandInData.Token t = data.liveToken(c.passToken, "pass");
            if (c.userName == null || t == null || !t.user.equals(StandInData.key(c.userName))) {
                throw new SoapFault(TOKEN_FAULT, "Invalid or expired token");
            }
            caller = data.user(c.userName);
        }
        synchronized (data) {
            switch (c.service + "/" + c.operation) {
                case "Discovery/GetEnvironment": return getEnvironment(c);
                case "Identity/Authenticate": return authenticate(c);
                case "Identity/AuthenticateUser": return authenticateUser(c);
                case "Identity/ChangePassword": return changePassword(c);
                case "Identity/GetEncryptionKey": return Base64.getEncoder().encodeToString(caller.encryptionKey);
                case "Identity/GetUserPermissions": return permissions(named(c));
                case "Identity/GetUserProperties": return properties(named(c));
                case "Identity/GetPasswordExpiryTime": return dateTime(named(c).passwordExpiresAt);
                case "Identity/GetUser": return userRecord(named(c));
                case "DeviceSettings/GetAllDeviceSettings": return deviceSettings();
                case "IntegrationWorkflow/ProcessRequest": return processRequest(c, caller);
                case "Messaging/GetUserMessageUpdates": return messageUpdates(c, caller);
                case "Messaging/GetUserMessages": return userMessages(c, caller);
                case "Messaging/AcknowledgeMessages": return acknowledge(c, caller);
                case "Messaging/MarkMessageAsRead": return setStatus(c, caller, "Read");
                case "Messaging/MarkMessageAsDeleted": return setStatus(c, caller, "Deleted");
                case "Logging/UploadLog": return uploadLog(c, caller);
                case "Logging/AddLogEntryAttachment": return addAttachment(c);
                case "TaskQueue/SendTaskMessage": return sendTaskMessage(c);
                case "TaskResources/GetTaskResource": return Integer.toString(taskResource(c.text("name"), c.text("search")).length);
                case "TaskResources/GetTaskResourceData": return taskResourceData(c);
                case "ReferenceData/GetManifest": return manifest();
                case "ReferenceData/DownloadReferenceDataItem": return referenceItem(c);
                case "ReferenceData/DownloadReferenceDataItemPart": return referencePart(c);
                default: throw new SoapFault(null, "The " + c.service + " service has no operation " + c.operation);
            }
        }
    }

    // Discovery

    private String getEnvironment(Call c) throws SoapFault {
        String name = data.environment(c.text("environmentName"));
        if (name == null) {
            throw new SoapFault(50404, "Unknown environment: " + c.text("environmentName"));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(el("Environment", name));
        if (data.tokenServiceEnvironments.contains(name)) {
            sb.append(el("TokenServiceUri", baseUrl + "/token"));
        }
        sb.append("<Services>");
        for (String key : StandInServer.SERVICE_KEYS) {
            sb.append("<ServiceAddress>").append(el("Name", key))
                    .append(el("Address", baseUrl + "/" + name + "/" + key + ".svc")).append("</ServiceAddress>");
        }
        return sb.append("</Services>").toString();
    }

    // Identity

    private String authenticate(Call c) throws SoapFault {
        Element details = StandInServer.child(c.body, "details");
        String userName = textOf(StandInServer.child(details, "UserName"));
        String password = textOf(StandInServer.child(details, "Password"));
        String clientVersion = textOf(StandInServer.child(details, "ClientVersion"));
        String state = textOf(StandInServer.child(details, "State"));
        String code = textOf(StandInServer.child(details, "VerificationCode"));
        if (clientVersion != null && (!clientVersion.matches("\\d+") || Integer.parseInt(clientVersion) < data.minimumClientVersion)) {
            return authResult("ClientValidationFailed", data.clientUpdateMessage) + el("UpdateUrl", data.clientUpdateUrl);
        }
        StandInData.User user = data.user(userName);
        if (user != null && user.authenticateUserOnly) {
            throw new SoapFault(50012, "Authenticate is not allowed for this client; use AuthenticateUser");
        }
        if (state != null && !state.isEmpty()) {
            String pending = data.pendingVerifications.get(state);
            if (pending == null || user == null || !pending.equals(StandInData.key(user.name))
                    || code == null || !code.trim().equals(user.verificationCode)) {
                return authResult("InvalidCredentials", null);
            }
            data.pendingVerifications.remove(state);
            return authResult("Succeeded", data.issueToken(user, "pass"));
        }
        if (user == null || !user.password.equals(password)) return authResult("InvalidCredentials", null);
        if (user.mfa) {
            String newState = StandInData.randomText();
            data.pendingVerifications.put(newState, StandInData.key(user.name));
            return authResult("AdditionalVerificationRequired", newState);
        }
        return authResult("Succeeded", data.issueToken(user, "pass"));
    }

    private static String authResult(String code, String resultData) {
        return el("ResultCode", code) + el("ResultData", resultData);
    }

    private String authenticateUser(Call c) throws SoapFault {
        StandInData.User user = data.user(c.text("userName"));
        if (user == null || !user.password.equals(c.text("password"))) {
            throw new SoapFault(54001, "Unknown user name or wrong password");
        }
        return data.issueToken(user, "pass");
    }

    private String changePassword(Call c) throws SoapFault {
        StandInData.User user = data.user(c.text("userName"));
        if (user == null || !user.password.equals(c.text("oldPassword"))) {
            throw new SoapFault(54001, "Unknown user name or wrong password");
        }
        String newPassword = c.text("newPassword");
        if (newPassword == null || newPassword.length() < 6) {
            throw new SoapFault(54021, "The new password does not meet the password rules");
        }
        user.password = newPassword;
        user.passwordExpiresAt = System.currentTimeMillis() + 90 * StandInData.DAY_MS;
        return null;
    }

    private StandInData.User named(Call c) throws SoapFault {
        StandInData.User user = data.user(c.text("userName"));
        if (user == null) {
            throw new SoapFault(54001, "Unknown user: " + c.text("userName"));
        }
        return user;
    }

    private static String permissions(StandInData.User user) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : user.permissions) {
            sb.append("<Permission>").append(el("Action", p[0])).append(el("Resource", p[1])).append("</Permission>");
        }
        return sb.toString();
    }

    private static String properties(StandInData.User user) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : user.properties.entrySet()) {
            sb.append("<NameValuePair>").append(el("Name", e.getKey())).append(el("Value", e.getValue())).append("</NameValuePair>");
        }
        return sb.toString();
    }

    private static String userRecord(StandInData.User user) {
        return el("UserName", user.name) + el("DisplayName", user.displayName);
    }

    // Device settings, integration workflow

    private String deviceSettings() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : data.deviceSettings.entrySet()) {
            sb.append("<DeviceSetting>").append(el("Name", e.getKey())).append(el("Value", e.getValue())).append("</DeviceSetting>");
        }
        return sb.toString();
    }

    private String processRequest(Call c, StandInData.User caller) throws SoapFault {
        String name = c.text("requestName");
        if (!data.requestNames.contains(name)) {
            throw new SoapFault(55001, "Unknown request: " + name);
        }
        String requestData = c.text("requestData");
        String reversed = requestData == null ? "" : new StringBuilder(requestData).reverse().toString();
        return esc(name + " processed for " + caller.name + ": " + reversed);
    }

    // Messaging

    private String messageUpdates(Call c, StandInData.User caller) {
        Map<UUID, String> held = new HashMap<>();
        for (Element s : StandInServer.children(StandInServer.child(c.body, "statuses"))) {
            try {
                held.put(UUID.fromString(textOf(StandInServer.child(s, "Id")).trim()), textOf(StandInServer.child(s, "Status")));
            } catch (RuntimeException e) {
                // An item without a valid id cannot match any message; it is skipped.
            }
        }
        StringBuilder sb = new StringBuilder();
        for (StandInData.Message m : data.messages.values()) {
            if (!m.to.equals(StandInData.key(caller.name))) continue;
            String clientStatus = held.get(m.id);
            boolean send = clientStatus == null ? !"Deleted".equals(m.status) : !m.status.equals(clientStatus);
            if (send) {
                sb.append("<UserMessageStatus>").append(el("Id", m.id.toString())).append(el("Status", m.status)).append("</UserMessageStatus>");
            }
        }
        return sb.toString();
    }

    /** The caller's messages named by the GUID children of the "ids" element; unknown ids are skipped. */
    private List<StandInData.Message> listed(Call c, StandInData.User caller) {
        List<StandInData.Message> found = new ArrayList<>();
        for (Element g : StandInServer.children(StandInServer.child(c.body, "ids"))) {
            try {
                StandInData.Message m = data.messages.get(UUID.fromString(g.getTextContent().trim()));
                if (m != null && m.to.equals(StandInData.key(caller.name))) found.add(m);
            } catch (RuntimeException e) {
                // Not a GUID: nothing to find.
            }
        }
        return found;
    }

    private String userMessages(Call c, StandInData.User caller) {
        StringBuilder sb = new StringBuilder();
        for (StandInData.Message m : listed(c, caller)) {
            sb.append("<UserMessage>").append(el("Id", m.id.toString())).append(el("SentAt", dateTime(m.sentAt)))
                    .append(el("To", caller.displayName)).append(el("From", m.from)).append(el("Subject", m.subject))
                    .append(el("Content", m.content)).append(el("Status", m.status)).append("</UserMessage>");
        }
        return sb.toString();
    }

    private String acknowledge(Call c, StandInData.User caller) {
        for (StandInData.Message m : listed(c, caller)) if ("Created".equals(m.status)) m.status = "Received";
        return null;
    }

    private String setStatus(Call c, StandInData.User caller, String status) throws SoapFault {
        String id = c.text("messageId");
        StandInData.Message m = null;
        try {
            m = data.messages.get(UUID.fromString(id.trim()));
        } catch (RuntimeException e) {
            // Not a GUID: treated as unknown below.
        }
        if (m == null || !m.to.equals(StandInData.key(caller.name))) {
            throw new SoapFault(58001, "Unknown message: " + id);
        }
        m.status = status;
        return null;
    }

    // Logging, task queue

    private String uploadLog(Call c, StandInData.User caller) throws SoapFault {
        boolean allowed = false;
        for (String[] p : caller.permissions) allowed |= p[0].equals("Upload") && p[1].equals("Logs");
        if (!allowed) {
            throw new SoapFault(59001, "The user " + caller.name + " may not upload logs");
        }
        byte[] zipped = c.bytes("logData");
        String text;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SoapFault(null, "logData is not gzip data");
        }
        String id = UUID.randomUUID().toString();
        data.logEntries.put(id, text);
        write(id + ".log", ("Environment: " + c.text("environment") + "\nUser: " + c.text("userName") + "\n\n" + text)
                .getBytes(StandardCharsets.UTF_8));
        return id;
    }

    private String addAttachment(Call c) throws SoapFault {
        // The id of an uploaded log, or of an entry (second field of a line) in one.
        String id = c.text("logEntryId");
        if (id == null || !data.logEntries.containsKey(id.trim())
                && data.logEntries.values().stream().noneMatch(t -> t.contains("|" + id.trim() + "|"))) {
            throw new SoapFault(null, "Unknown log entry: " + id);
        }
        String fileName = new File(String.valueOf(c.text("originalFileName"))).getName();
        byte[] bytes = c.bytes("data");
        data.logAttachments.put(id.trim() + "/" + fileName, bytes);
        write(id.trim() + "-" + fileName, bytes);
        return null;
    }

    private String sendTaskMessage(Call c) throws SoapFault {
        Element m = StandInServer.child(c.body, "message");
        Element taskData = StandInServer.child(m, "TaskData");
        String taskId = textOf(StandInServer.child(m, "TaskId"));
        String name = textOf(StandInServer.child(m, "MessageName"));
        if (taskId == null || name == null) {
            throw new SoapFault(null, "A task message needs a TaskId and a MessageName");
        }
        byte[] content = new byte[0];
        String format = null;
        if (taskData != null) {
            format = textOf(StandInServer.child(taskData, "Format"));
            String b64 = textOf(StandInServer.child(taskData, "Content"));
            content = b64 == null ? content : Base64.getMimeDecoder().decode(b64.trim());
            if ("true".equals(textOf(StandInServer.child(taskData, "Compressed")))) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(content))) {
                    content = in.readAllBytes();
                } catch (IOException e) {
                    throw new SoapFault(null, "Compressed task data is not gzip data");
                }
            }
        }
        data.taskMessages.add(taskId + " " + name + " " + format + ": " + new String(content, StandardCharsets.UTF_8));
        String prefix = "task-" + new File(taskId).getName() + "-" + new File(name).getName() + "-" + data.taskMessages.size();
        write(prefix + ".txt", content);
        for (Element a : StandInServer.children(StandInServer.child(taskData, "Attachments"))) {
            String b64 = textOf(StandInServer.child(a, "Content"));
            write(prefix + "-attachment-" + textOf(StandInServer.child(a, "Index")),
                    b64 == null ? new byte[0] : Base64.getMimeDecoder().decode(b64.trim()));
        }
        return null;
    }

    private void write(String fileName, byte[] bytes) throws SoapFault {
        if (uploadFolder == null) return;
        try {
            uploadFolder.mkdirs();
            Files.write(new File(uploadFolder, fileName).toPath(), bytes);
        } catch (IOException e) {
            throw new SoapFault(50006, "Could not store the upload: " + e.getMessage());
        }
    }

    // Task resources

    /**
     * Looks the resource up by name, else by the search text (exact name, then a name containing
     * it); a match by search is remembered under the requested name for the data calls.
     */
    private byte[] taskResource(String name, String search) throws SoapFault {
        String found = resolve(name);
        if (found == null && search != null) {
            found = resolve(search);
            for (String n : data.taskResources.keySet()) {
                if (found == null && n.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) found = n;
            }
            if (found != null && name != null) data.taskResourceAliases.put(name, found);
        }
        if (found == null) {
            throw new SoapFault(57001, "Unknown task resource: " + name);
        }
        return data.taskResources.get(found);
    }

    private String resolve(String name) {
        if (name == null) return null;
        if (data.taskResources.containsKey(name)) return name;
        return data.taskResourceAliases.get(name);
    }

    private String taskResourceData(Call c) throws SoapFault {
        return base64(slice(taskResource(c.text("name"), null), c.integer("offset"), c.integer("length")));
    }

    // Reference data

    private String manifest() {
        StringBuilder sb = new StringBuilder();
        for (StandInData.RefFile f : data.referenceFiles.values()) {
            sb.append("<ManifestItem>").append(el("FileName", f.name)).append(el("FileType", f.type))
                    .append(el("Version", Integer.toString(f.version))).append(el("Action", f.version > 1 ? "Update" : "Add"))
                    .append(el("FileSize", Integer.toString(f.data.length)))
                    .append(el("TransportSize", Integer.toString(f.transport.length)))
                    .append(el("IsCompressed", Boolean.toString(f.compressed))).append(el("Checksum", f.checksum))
                    .append("</ManifestItem>");
        }
        return sb.toString();
    }

    private StandInData.RefFile refFile(String name) throws SoapFault {
        StandInData.RefFile f = name == null ? null : data.referenceFiles.get(name);
        if (f == null) {
            throw new SoapFault(56004, "Unknown reference data item: " + name);
        }
        return f;
    }

    private String referenceItem(Call c) throws SoapFault {
        return base64(refFile(c.text("fileName")).transport);
    }

    private String referencePart(Call c) throws SoapFault {
        return base64(slice(refFile(c.text("fileName")).transport, c.integer("offset"), c.integer("numberOfBytes")));
    }

    /** The bytes from offset, at most length of them (and at most one 128 KB block). */
    private static byte[] slice(byte[] all, int offset, int length) throws SoapFault {
        if (offset < 0 || length < 0 || offset > all.length) {
            throw new SoapFault(null, "Range " + offset + "+" + length + " is outside the " + all.length + " bytes");
        }
        return Arrays.copyOfRange(all, offset, offset + Math.min(Math.min(length, BLOCK), all.length - offset));
    }

    // Formatting

    static String dateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** An element with escaped text; a null value leaves the element out. */
    static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    static boolean isElement(Node n) {
        return n.getNodeType() == Node.ELEMENT_NODE;
    }
}

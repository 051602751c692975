/*
 * Stand-in for the survey server, which can't be had: a small working HTTP server written from
 * the app's ApiManager and SyncService. It keeps the devices it registers, the answers and images
 * it is sent, and serves the campaigns of a data file (stubs/campaigns.json).
 *
 * Start it by hand with: mvn test-compile exec:java@survey-server -Dexec.args="8080"
 */
package com.brisalia.crit.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Requests enter through handle, which answers any download/android/ path with a small fixed body,
 * returns 400 for a body not starting with data=, and otherwise passes the URL-decoded JSON to
 * answer. In answer, a malformed UUID gives BAD_UUID, and set_user_infos registers the device.
 * Every other path needs a registered UUID or gets UNKNOWN_UUID. Replies are JSON objects from
 * result, holding returnValue and an optional data field. A path that is not handled gives 404,
 * and any exception gives 500 with its text.
 */
public class SurveyServer {

    public static final int OK = 0;
    public static final int UNKNOWN_UUID = 0x0010;
    public static final int BAD_UUID = 0x0011;
    public static final int CUSTOM_ERROR = 0x0110;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer http;
    private final File imagesDir;
    private ArrayNode campaigns;
    private int remoteVersion = 1;

    /** Registered devices: UUID to {phoneNumber, firstName, lastName}. */
    public final Map<String, JsonNode> devices = new HashMap<>();
    /** Answers per device: UUID to ("campaignId-visitId" to the visit's answers). */
    public final Map<String, Map<String, JsonNode>> answers = new HashMap<>();

    public SurveyServer(int port, File dataFile, File imagesDir) throws IOException {
        this.campaigns = (ArrayNode) mapper.readTree(dataFile);
        this.imagesDir = imagesDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public SurveyServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The base address the app's Core.API_URL takes. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public ArrayNode campaigns() {
        return campaigns;
    }

    public void setRemoteVersion(int version) {
        remoteVersion = version;
    }

    /** The folder a device's images are written to. */
    public File imagesOf(String uuid) {
        return new File(imagesDir, uuid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("download/android/")) {
                send(exchange, 200, ("CRiT " + path.substring(17)).getBytes(StandardCharsets.UTF_8), "application/vnd.android.package-archive");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!body.startsWith("data=")) {
                send(exchange, 400, new byte[0], "text/plain");
                return;
            }
            // The body is form-encoded: its one field, data, holds the URL-encoded JSON.
            JsonNode request = mapper.readTree(decode(body.substring(5)));
            ObjectNode answer = answer(path, request);
            if (answer == null) {
                send(exchange, 404, new byte[0], "text/plain");
            } else {
                send(exchange, 200, mapper.writeValueAsBytes(answer), "application/json");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private ObjectNode answer(String path, JsonNode request) throws IOException {
        String uuid = text(request, "UUID");
        if (!isUuid(uuid)) {
            return result(BAD_UUID, null);
        }
        if (path.equals("set_user_infos")) {
            String phone = text(request, "phoneNumber");
            String first = decode(text(request, "firstName"));
            String last = decode(text(request, "lastName"));
            if (phone.trim().isEmpty() || first.trim().isEmpty() || last.trim().isEmpty()) {
                return result(CUSTOM_ERROR, mapper.getNodeFactory().textNode("Nom, prénom et téléphone sont obligatoires"));
            }
            ObjectNode user = mapper.createObjectNode();
            user.put("phoneNumber", phone);
            user.put("firstName", first);
            user.put("lastName", last);
            devices.put(uuid, user);
            return result(OK, null);
        }
        if (!devices.containsKey(uuid)) {
            return result(UNKNOWN_UUID, null);
        }
        Map<String, JsonNode> mine = answers.computeIfAbsent(uuid, k -> new HashMap<>());
        switch (path) {
            case "reset_user":
                devices.remove(uuid);
                return result(OK, null);
            case "get_remote_version/android":
                return result(OK, mapper.getNodeFactory().numberNode(remoteVersion));
            case "get_visites":
                ArrayNode data = (ArrayNode) mapper.readTree(mapper.writeValueAsString(campaigns));
                for (JsonNode campaign : data) {
                    for (JsonNode visit : campaign.path("visits")) {
                        if (mine.containsKey(text(campaign, "id") + "-" + text(visit, "id"))) {
                            ((ObjectNode) visit).put("realized", true);
                        }
                    }
                }
                return result(OK, data);
            case "set_reponses":
                JsonNode value = request.get("value");
                if (value == null || !value.has("id") || !value.has("campaignId")) {
                    return result(CUSTOM_ERROR, mapper.getNodeFactory().textNode("Réponses illisibles"));
                }
                mine.put(text(value, "campaignId") + "-" + text(value, "id"), value);
                return result(OK, null);
            case "store_image":
                JsonNode image = request.path("image");
                String fileData = text(image, "fileData");
                if (fileData.isEmpty()) {
                    return result(CUSTOM_ERROR, mapper.getNodeFactory().textNode("Image vide"));
                }
                String name = new File(URI.create(decode(text(image, "fileURI"))).getPath()).getName();
                File dir = imagesOf(uuid);
                dir.mkdirs();
                Files.write(new File(dir, name).toPath(), Base64.getDecoder().decode(fileData));
                return result(OK, null);
            case "reset_datas":
                mine.clear();
                File[] files = imagesOf(uuid).listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                return result(OK, null);
            default:
                return null;
        }
    }

    private ObjectNode result(int returnValue, JsonNode data) {
        ObjectNode node = mapper.createObjectNode();
        node.put("returnValue", returnValue);
        if (data != null) {
            node.put("data", data);
        }
        return node;
    }

    private static boolean isUuid(String text) {
        try {
            return UUID.fromString(text).toString().equalsIgnoreCase(text);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? "" : value.getValueAsText();
    }

    private static String decode(String value) throws IOException {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File images = Files.createTempDirectory("crit-images").toFile();
        SurveyServer server = new SurveyServer(port, new File("stubs/campaigns.json"), images).start();
        System.out.println("Survey server stand-in at " + server.url() + " (images in " + images + ")");
    }
}

/*
 * Serves PanaCast cloud requests from an in-memory HTTP server on host:port, keeping cameras
 * (parsed once from the ID=alias[:flag] specs) and conferences in two maps that every request
 * reads and changes. handle takes the parameters from the query string or, for POST, from the form
 * body, runs answer under the instance lock, and wraps the result as {"response": ...} JSON; a
 * Failure thrown anywhere in answer becomes an HTML error page with its status instead. A camera
 * joins at most one conference at a time through its conferenceId, which addPod sets and
 * end_conference clears, and pod_info reports it as being_used. conference_manager always names
 * this same host, so its own address serves both that lookup and every later request.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the PanaCast conference cloud, a server that commands cameras and is not rebuilt
 * here. A plain HTTP server on a loopback address that holds conferences and cameras in memory and
 * answers each request CloudClient sends from that state and the request. One server acts as the
 * directory and as the only conference manager. Errors come as small HTML pages
 * ("&lt;p&gt;STATUS reason&lt;/p&gt;"): 400 for an unknown camera or session, 403 when a
 * non-moderator ends a meeting, 404 for an unknown or ended conference, 409 for a camera in use,
 * 410 for a disconnected camera.
 *
 * Cameras are declared when it starts, each as ID=alias[:disconnected][:busy][:button] (busy: in
 * use in a meeting elsewhere; button: its security button is on). A camera reports a press of its
 * button with POST /api/press_button?pod_id=ID (pressButton does the same from Java).
 *
 * Run on its own: java -cp CLASSPATH stubs.CloudStandIn 127.0.0.1:8080 QA523Z=Lobby QB111Z=Board:button
 */
public class CloudStandIn {
    private static final String BRIDGE_NUMBER = "+1-555-0100";

    private static class Camera {
        String id;
        String alias;
        boolean connected = true;
        boolean usedElsewhere;
        boolean button;
        long lastButtonPress;
        String srtpKey;
        String conferenceId = "";
    }

    private static class Conference {
        String id;
        String moderatorId;
        long startTime;
        String passcode;
        boolean ended;
        String activePod = "";
        List<String> pods = new ArrayList<String>();
        Map<String, String> sessions = new LinkedHashMap<String, String>(); // session id -> user id
    }

    private final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
    private final Map<String, Conference> conferences = new HashMap<String, Conference>();
    private final Random random = new Random();
    private final HttpServer server;
    private final String host;
    private int nextId = 1000;

    private CloudStandIn(String host, int port, String... cameraSpecs) throws IOException {
        this.host = host;
        for (String spec : cameraSpecs) {
            String[] parts = spec.split("=", 2)[1].split(":");
            Camera c = new Camera();
            c.id = spec.split("=", 2)[0];
            c.alias = parts[0];
            for (int i = 1; i < parts.length; i++) {
                c.connected &= !parts[i].equals("disconnected");
                c.usedElsewhere |= parts[i].equals("busy");
                c.button |= parts[i].equals("button");
            }
            c.srtpKey = token();
            cameras.put(c.id, c);
        }
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the stand-in on host:port (port 0 picks a free one) with the cameras declared. */
    public static CloudStandIn start(String host, int port, String... cameraSpecs) throws IOException {
        return new CloudStandIn(host, port, cameraSpecs);
    }

    /** The address to give the app's server setting. */
    public String url() {
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void pressButton(String podId) {
        cameras.get(podId).lastButtonPress = now();
    }

    public static void main(String[] args) throws IOException {
        String[] address = args[0].split(":");
        String[] specs = new String[args.length - 1];
        System.arraycopy(args, 1, specs, 0, specs.length);
        System.out.println("cloud stand-in listening on " + start(address[0], Integer.parseInt(address[1]), specs).url());
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (ex.getRequestMethod().equals("POST")) {
            query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> p = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        int status = 200;
        String body;
        String type = "application/json";
        try {
            JsonObject response = new JsonObject();
            synchronized (this) {
                answer(ex.getRequestURI().getPath().substring("/api/".length()), p, response);
            }
            JsonObject root = new JsonObject();
            root.add("response", response);
            body = root.toString();
        } catch (Failure f) {
            status = f.status;
            type = "text/html";
            body = "<html><body><h1>Error</h1><p>" + status + " " + f.getMessage() + "</p></body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private void answer(String op, Map<String, String> p, JsonObject response) throws Failure {
        switch (op) {
            case "conference_manager":
                if (!p.containsKey("user_id") && !p.containsKey("pod_id")) throw new Failure(400, "Bad Request: user_id or pod_id needed");
                response.addProperty("conference_manager", host);
                break;
            case "pod_info":
            case "request_iframe":
                response.add("pod_info", podJson(camera(p)));
                break;
            case "set_pod_alias":
                Camera aliased = camera(p);
                aliased.alias = p.get("pod_alias");
                response.add("pod_info", podJson(aliased));
                break;
            case "press_button":
                Camera pressed = camera(p);
                pressed.lastButtonPress = now();
                response.add("pod_info", podJson(pressed));
                break;
            case "create_conference":
                Conference created = new Conference();
                created.id = String.valueOf(nextId++);
                if (p.containsKey("pod_id")) addPod(created, camera(p));
                created.moderatorId = p.get("user_id");
                created.startTime = now();
                created.passcode = String.valueOf(1000 + random.nextInt(9000));
                created.sessions.put(token(), created.moderatorId);
                conferences.put(created.id, created);
                response.addProperty("conference_id", created.id);
                break;
            case "conference":
                conferenceJson(conference(p), p.get("user_id"), response);
                break;
            case "join_conference":
                Conference joined = conference(p);
                joined.sessions.put(token(), p.get("user_id"));
                conferenceJson(joined, p.get("user_id"), response);
                break;
            case "add_pod":
                Conference target = conference(p);
                addPod(target, camera(p));
                conferenceJson(target, null, response);
                break;
            case "set_active_pod":
                Conference active = conference(p);
                session(active, p);
                if (!active.pods.contains(camera(p).id)) throw new Failure(400, "Bad Request: camera not in this conference");
                active.activePod = p.get("pod_id");
                conferenceJson(active, null, response);
                break;
            case "start_transcoder":
                Conference transcoded = conference(p);
                String sessionId = session(transcoded, p);
                JsonObject audio = new JsonObject();
                int port = 20000 + 2 * new ArrayList<String>(transcoded.sessions.keySet()).indexOf(sessionId);
                audio.addProperty("audio_codec", "audio/opus");
                audio.addProperty("audio_ip_addr", host);
                audio.addProperty("audio_rtp_cloud_recv_port", String.valueOf(port));
                audio.addProperty("audio_rtp_cloud_xmit_port", String.valueOf(port + 1));
                response.addProperty("rtsp_url", "rtsp://" + host + "/conference/" + transcoded.id + "/" + sessionId);
                response.addProperty("auth_token", token());
                response.add("audio_params", audio);
                break;
            case "leave_conference":
                Conference left = conference(p);
                left.sessions.remove(session(left, p));
                response.addProperty("conference_id", left.id);
                break;
            case "end_conference":
                Conference ended = conference(p);
                if (!ended.moderatorId.equals(p.get("user_id"))) throw new Failure(403, "Forbidden: only the moderator ends a conference");
                ended.ended = true;
                for (String id : ended.pods) cameras.get(id).conferenceId = "";
                response.addProperty("conference_id", ended.id);
                break;
            default:
                throw new Failure(404, "Not Found: " + op);
        }
    }

    private Camera camera(Map<String, String> p) throws Failure {
        Camera c = cameras.get(p.get("pod_id"));
        if (c == null) throw new Failure(400, "Bad Request: unknown pod_id");
        return c;
    }

    private Conference conference(Map<String, String> p) throws Failure {
        Conference c = conferences.get(p.get("conference_id"));
        if (c == null || c.ended) throw new Failure(404, "Not Found: conference is over");
        return c;
    }

    private String session(Conference c, Map<String, String> p) throws Failure {
        String id = p.get("session_id");
        if (!c.sessions.containsKey(id)) throw new Failure(400, "Bad Request: unknown session_id");
        return id;
    }

    private void addPod(Conference c, Camera cam) throws Failure {
        if (!cam.connected) throw new Failure(410, "Gone: camera disconnected");
        if (cam.usedElsewhere || !cam.conferenceId.isEmpty()) throw new Failure(409, "Conflict: camera being used");
        cam.conferenceId = c.id;
        c.pods.add(cam.id);
        if (c.activePod.isEmpty()) c.activePod = cam.id;
    }

    private JsonObject podJson(Camera c) {
        JsonObject o = new JsonObject();
        o.addProperty("pod_id", c.id);
        o.addProperty("pod_status", c.connected ? "connected" : "disconnected");
        o.addProperty("used_by_conference", c.conferenceId);
        o.addProperty("pod_alias", c.alias);
        o.addProperty("mivp_ver", "1.0");
        o.addProperty("ip_addr", host);
        o.addProperty("srtp_key", c.srtpKey);
        o.addProperty("last_button_press", String.valueOf(c.lastButtonPress));
        o.addProperty("current_utc", String.valueOf(now()));
        o.addProperty("sw_ver", "1.0");
        o.addProperty("netmask", "255.0.0.0");
        o.addProperty("rtsp_url", "rtsp://" + host + "/" + c.id);
        o.addProperty("udp_ping_status", c.connected ? "ok" : "failed");
        o.addProperty("hw_ver", "1.0");
        o.addProperty("test_button", c.button ? "1" : "0");
        o.addProperty("picture_format", "panoramic");
        o.addProperty("being_used", String.valueOf(c.usedElsewhere || !c.conferenceId.isEmpty()));
        o.addProperty("fw_update_status", "none");
        o.addProperty("update_require", "false");
        o.addProperty("fw_download_progress", "0");
        o.addProperty("fw_writing_progress", "0");
        return o;
    }

    /** conference_info and pod_info of a conference; session_id is the one userId holds in it. */
    private void conferenceJson(Conference c, String userId, JsonObject response) {
        JsonObject info = new JsonObject();
        JsonArray attendees = new JsonArray();
        JsonArray podIds = new JsonArray();
        JsonArray pods = new JsonArray();
        for (Map.Entry<String, String> s : c.sessions.entrySet()) {
            attendees.add(s.getValue());
            if (s.getValue().equals(userId)) info.addProperty("session_id", s.getKey());
        }
        for (String id : c.pods) {
            podIds.add(id);
            pods.add(podJson(cameras.get(id)));
        }
        info.addProperty("start_time", String.valueOf(c.startTime));
        info.addProperty("conference_id", c.id);
        info.addProperty("audio_bridge_passcode", c.passcode);
        info.add("attendee_id", attendees);
        info.addProperty("audio_bridge_sip_info", "sip:" + c.id + "@" + host);
        info.addProperty("location", "");
        info.addProperty("moderator_id", c.moderatorId);
        info.addProperty("duration", String.valueOf(now() - c.startTime));
        info.addProperty("audio_bridge_num", BRIDGE_NUMBER);
        info.addProperty("sip_calling_number", BRIDGE_NUMBER);
        info.add("pod_id", podIds);
        response.add("conference_info", info);
        response.add("pod_info", pods);
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}

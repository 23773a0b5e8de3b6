package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a PanaCast camera, a device, as CameraSettings talks to it. HTTP on port 80 of its
 * address answers GET /cgi-bin/calibration/setCamParams: br=VALUE or exp=VALUE sets that value and
 * the answer is the current values as JSON, e.g. {"br":"1000","exp":"01"}; br=get or exp=get
 * answers only the value asked for.
 * Its RTSP port answers DESCRIBE with "RTSP/1.0 200 OK" and any other request with 405.
 *
 * Run on its own (port 80 needs root): java -cp CLASSPATH stubs.CameraStandIn 127.0.0.2 554
 */
public class CameraStandIn {
    private String br = "1000";
    private String exp = "01";
    private final HttpServer http;
    private final ServerSocket rtsp;

    private CameraStandIn(String host, int rtspPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http.createContext("/cgi-bin/calibration/setCamParams", this::handle);
        http.start();
        rtsp = new ServerSocket(rtspPort, 10, InetAddress.getByName(host));
        Thread t = new Thread(this::serveRtsp, "camera-rtsp");
        t.setDaemon(true);
        t.start();
    }

    public static CameraStandIn start(String host, int rtspPort) throws IOException {
        return new CameraStandIn(host, rtspPort);
    }

    public void stop() throws IOException {
        http.stop(0);
        rtsp.close();
    }

    public static void main(String[] args) throws IOException {
        start(args[0], Integer.parseInt(args[1]));
        System.out.println("camera stand-in on http://" + args[0] + " and rtsp://" + args[0] + ":" + args[1]);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        Set<String> asked = new HashSet<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[1].equals("get")) {
                    asked.add(kv[0]);
                } else if (kv.length == 2) {
                    if (kv[0].equals("br")) br = kv[1];
                    if (kv[0].equals("exp")) exp = kv[1];
                }
            }
        }
        JsonObject values = new JsonObject();
        if (asked.isEmpty() || asked.contains("br")) values.addProperty("br", br);
        if (asked.isEmpty() || asked.contains("exp")) values.addProperty("exp", exp);
        byte[] body = values.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private void serveRtsp() {
        while (!rtsp.isClosed()) {
            try (Socket s = rtsp.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder request = new StringBuilder();
                int c;
                while (request.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
                    request.append((char) c);
                }
                String status = request.toString().startsWith("DESCRIBE ") ? "200 OK" : "405 Method Not Allowed";
                s.getOutputStream().write(("RTSP/1.0 " + status + "\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // closed by stop(), or the client went away
            }
        }
    }
}

/*
 * Plain stand-in for the ERP's HTTP service server (<domain>/<module>/service.sbr), which can't be
 * had here. It serves the mge module alone (any other gets HTTP 404): MobileLoginSP.login and
 * MobileLoginSP.logout with live sessions, the client events given at start, and an echo of every
 * other service's requestBody.
 * Arguments: port user password [service=eventId ...]; port 0 takes a free port.
 */
package erp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ErpServer {

    private final HttpServer server;
    private final String user;
    private final String password;
    private final Map<String, String> eventByService;
    /** Each live session id, with the services whose client event it has already been asked for. */
    private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();

    private ErpServer(int port, String user, String password, Map<String, String> eventByService) throws IOException {
        this.user = user;
        this.password = password;
        this.eventByService = eventByService;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> eventByService = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] serviceEvent = args[i].split("=", 2);
            eventByService.put(serviceEvent[0], serviceEvent[1]);
        }
        System.out.println(start(Integer.parseInt(args[0]), args[1], args[2], eventByService).url());
    }

    public static ErpServer start(int port, String user, String password, Map<String, String> eventByService) throws IOException {
        return new ErpServer(port, user, password, eventByService);
    }

    /** The domain to hand to the invoker. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public boolean isOpen(String sessionId) {
        return sessionId != null && sessions.containsKey(sessionId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (exchange.getRequestURI().getQuery() != null) {
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        String serviceName = query.get("serviceName");
        if (!"/mge/service.sbr".equals(exchange.getRequestURI().getPath()) || serviceName == null) {
            reply(exchange, 404, null);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject requestBody = body.isBlank() ? null : new JSONObject(body).optJSONObject("requestBody");
        if (requestBody == null) {
            requestBody = new JSONObject();
        }

        if ("MobileLoginSP.login".equals(serviceName)) {
            reply(exchange, 200, login(requestBody));
            return;
        }
        String sessionId = query.get("mgeSession");
        Set<String> eventsAsked = sessionId == null ? null : sessions.get(sessionId);
        if (eventsAsked == null) {
            reply(exchange, 401, null);
            return;
        }
        if ("MobileLoginSP.logout".equals(serviceName)) {
            sessions.remove(sessionId);
            reply(exchange, 200, ok(new JSONObject()));
            return;
        }
        String eventId = eventByService.get(serviceName);
        if (eventId != null && !eventsAsked.contains(serviceName)) {
            if (!announces(requestBody, eventId)) {
                reply(exchange, 200, status("0", "O serviço " + serviceName + " requer o evento de cliente " + eventId + ", não anunciado."));
                return;
            }
            eventsAsked.add(serviceName);
            JSONObject event = new JSONObject().put("id", eventId).put("serviceName", serviceName);
            reply(exchange, 200, status("4", "Aguardando o evento de cliente " + eventId + ".").put("clientEvents", new JSONArray().put(event)));
            return;
        }
        reply(exchange, 200, ok(requestBody));
    }

    private JSONObject login(JSONObject requestBody) {
        if (!user.equals(field(requestBody, "NOMUSU")) || !password.equals(field(requestBody, "INTERNO"))) {
            return status("0", "Usuário ou senha inválidos.");
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(sessionId, ConcurrentHashMap.newKeySet());
        JSONObject responseBody = new JSONObject()
                .put("jsessionid", new JSONObject().put("$", sessionId))
                .put("callID", new JSONObject().put("$", UUID.randomUUID().toString()));
        return ok(responseBody);
    }

    private static String field(JSONObject requestBody, String name) {
        JSONObject field = requestBody.optJSONObject(name);
        return field == null ? null : field.optString("$", null);
    }

    /** Whether clientEventList.clientEvent holds {"$": eventId}. */
    private static boolean announces(JSONObject requestBody, String eventId) {
        JSONObject clientEventList = requestBody.optJSONObject("clientEventList");
        JSONArray clientEvents = clientEventList == null ? null : clientEventList.optJSONArray("clientEvent");
        for (int i = 0; clientEvents != null && i < clientEvents.length(); i++) {
            JSONObject clientEvent = clientEvents.optJSONObject(i);
            if (clientEvent != null && eventId.equals(clientEvent.optString("$"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject ok(JSONObject responseBody) {
        return new JSONObject().put("status", "1").put("responseBody", responseBody);
    }

    private static JSONObject status(String status, String statusMessage) {
        return new JSONObject().put("status", status).put("statusMessage", statusMessage);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject answer) throws IOException {
        byte[] bytes = answer == null ? new byte[0] : (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for the app's backend, which isn't part of this project: a small HTTP server on this
 * machine doing the worker protocol for real. It knows the owner tokens it is started with,
 * registers workers with their secrets, opens runtime sessions, hands out the commands of a FIFO
 * queue that its own side fills (enqueue, as the market does), and keeps the results and inbound
 * messages it gets. Every request is kept in `log` for the start to print.
 */
package dortaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class BackendStandIn {
  public final List<String> log = new ArrayList<>();
  public final List<JSONObject> results = new ArrayList<>();
  public final List<JSONObject> inbound = new ArrayList<>();
  private final List<String> tokens;
  private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
  /** Secrets by worker id, and the worker id of each open session. */
  private final Map<String, String> workers = new HashMap<>();
  private final Map<String, String> sessions = new HashMap<>();
  private final HttpServer server;

  public BackendStandIn(String host, int port, String... tokens) throws IOException {
    this.tokens = Arrays.asList(tokens);
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/whatsapp/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int status;
      JSONObject answer;
      synchronized (this) {
        try {
          answer = handle(exchange, body.isEmpty() ? new JSONObject() : new JSONObject(body));
          status = answer == null ? 204 : answer.optInt("_status", 200);
          if (answer != null) answer.remove("_status");
        } catch (Exception error) {
          status = 400;
          answer = new JSONObject();
        }
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body + " -> " + status + (answer == null ? "" : " " + answer));
      }
      byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, answer == null ? -1 : bytes.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(bytes);
      }
    });
    server.start();
  }

  public synchronized void enqueue(JSONObject command) {
    queue.add(command);
  }

  public void close() {
    server.stop(0);
  }

  private static JSONObject status(int status) throws Exception {
    return new JSONObject().put("_status", status);
  }

  private JSONObject handle(HttpExchange exchange, JSONObject body) throws Exception {
    final String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    final String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
    final String method = exchange.getRequestMethod();
    if ("POST".equals(method) && path.length == 2 && "workers".equals(path[1])) {
      if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) return status(401);
      final String workerId = "w" + (workers.size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 8);
      final String secret = UUID.randomUUID().toString();
      workers.put(workerId, secret);
      return new JSONObject().put("workerId", workerId).put("secret", secret);
    }
    String worker = null;
    for (Map.Entry<String, String> entry : workers.entrySet()) {
      if (authorization.equals("Worker " + entry.getValue())) worker = entry.getKey();
    }
    if (worker == null) return status(401);
    if ("DELETE".equals(method) && path.length == 3 && "workers".equals(path[1])) {
      if (!worker.equals(path[2])) return status(403);
      workers.remove(worker);
      sessions.values().removeIf(worker::equals);
      return null;
    }
    if ("POST".equals(method) && path.length == 2 && "sessions".equals(path[1])) {
      final String sessionId = UUID.randomUUID().toString();
      sessions.put(sessionId, worker);
      return new JSONObject().put("runtimeSessionId", sessionId).put("queuePending", queue.size());
    }
    if (!"POST".equals(method) || path.length != 4 || !"sessions".equals(path[1])) return status(404);
    if (!worker.equals(sessions.get(path[2]))) return status(403);
    if ("next".equals(path[3])) {
      final JSONObject command = queue.poll();
      return command == null ? null : new JSONObject().put("command", command).put("queuePending", queue.size());
    }
    if ("results".equals(path[3])) {
      results.add(body);
      return new JSONObject().put("queuePending", queue.size());
    }
    if ("inbound".equals(path[3])) {
      inbound.add(body);
      return new JSONObject();
    }
    return status(404);
  }
}

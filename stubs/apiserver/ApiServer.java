// Stands in for the GetSocial REST API server: the JDK's HttpServer on 127.0.0.1 with the state in
// memory (Store). Every request except those marked noSignature is identified by its CAP header
// and refused unless its CAP_SIG matches, as the SDK's Session.signCommunication computes it.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {

  private static final String PREFIX = "/api/v24/";
  private static final List<String> METHODS = Arrays.asList("GET", "POST", "PUT", "DELETE");
  private static final List<String> OPERATIONS = Arrays.asList("READ", "CREATE", "UPDATE", "DELETE");
  private static final List<String> ENTITY_TYPES = Arrays.asList("session", "game", "user");

  private static ApiServer instance;

  public final Store store;
  private final HttpServer http;
  private final List<String[]> patterns = new ArrayList<>();
  private final List<Route> routes = new ArrayList<>();
  private final Set<String> unsigned = new HashSet<>();

  /**
   * Starts the one server of this process (later calls return it) and points the SDK at it
   * through the system property getsocial.api, unless that is already set.
   */
  public static synchronized ApiServer start() {
    if (instance == null) {
      instance = new ApiServer();
      CoreApi.register(instance);
      SocialApi.register(instance);
      instance.http.start();
      if (System.getProperty("getsocial.api") == null) {
        System.setProperty("getsocial.api", instance.url());
      }
    }
    return instance;
  }

  private ApiServer() {
    try {
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    http.createContext("/", this::handle);
    store = new Store(url());
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
  }

  /**
   * pattern is the path after /api/v24/, with {} for a variable segment, e.g.
   * "activities/{}/comments". Where two patterns match, the one with more fixed segments wins.
   */
  public void route(String method, String pattern, Route route) {
    patterns.add(new String[]{method, pattern});
    routes.add(route);
  }

  /**
   * Lets requests of this route through without a CAP.
   */
  public void noSignature(String method, String pattern) {
    unsigned.add(method + " " + pattern);
  }

  /**
   * Test hook: the next request signed with this session is refused as an invalid session.
   */
  public void forgetSession(String sessionGuid) {
    store.sessions.remove(sessionGuid);
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] bytes;
    String type = "application/json";
    try {
      Object answer;
      try {
        answer = dispatch(exchange);
      } catch (ApiError e) {
        answer = e.toJson();
      } catch (Exception e) {
        e.printStackTrace();
        answer = new ApiError(500, 500, e.toString()).toJson();
      }
      if (answer instanceof byte[]) {
        bytes = (byte[]) answer;
        type = "image/png";
      } else {
        JSONObject json = answer instanceof JSONArray ? new JSONObject().put("data", answer) : (JSONObject) answer;
        if (!json.has("responseCode")) {
          json.put("responseCode", 200);
        }
        bytes = json.toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private Object dispatch(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod();
    String rawPath = exchange.getRequestURI().getRawPath();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (!rawPath.startsWith(PREFIX)) {
      throw new ApiError(404, ApiError.NOT_FOUND, "No such resource");
    }
    String path = rawPath.substring(PREFIX.length());
    String[] segments = path.split("/", -1);

    int best = -1;
    int bestFixed = -1;
    for (int i = 0; i < patterns.size(); i++) {
      String[] pattern = patterns.get(i)[1].split("/", -1);
      if (!patterns.get(i)[0].equals(method) || pattern.length != segments.length) {
        continue;
      }
      int fixed = 0;
      for (int s = 0; s < pattern.length && fixed >= 0; s++) {
        fixed = pattern[s].equals("{}") ? fixed : pattern[s].equals(segments[s]) ? fixed + 1 : -1;
      }
      if (fixed > bestFixed) {
        best = i;
        bestFixed = fixed;
      }
    }
    if (best < 0) {
      throw new ApiError(404, ApiError.NOT_FOUND, "No such resource: " + method + " " + path);
    }

    String[] pattern = patterns.get(best)[1].split("/", -1);
    List<String> vars = new ArrayList<>();
    for (int s = 0; s < pattern.length; s++) {
      if (pattern[s].equals("{}")) {
        vars.add(decode(segments[s]));
      }
    }
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
      }
    }
    JSONObject json;
    try {
      json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
    } catch (Exception e) {
      throw new ApiError(400, ApiError.BAD_REQUEST, "The body is not a JSON object");
    }

    Store.Entity[] entities = new Store.Entity[3];
    if (!unsigned.contains(method + " " + patterns.get(best)[1])) {
      String resource = path + (rawQuery == null ? "" : "?" + rawQuery);
      identify(exchange.getRequestHeaders().getFirst("CAP"), exchange.getRequestHeaders().getFirst("CAP_SIG"),
          OPERATIONS.get(METHODS.indexOf(method)) + " " + resource, body, entities);
    }
    return routes.get(best).handle(new Call(vars.toArray(new String[0]), query, json,
        (Store.Session) entities[0], (Store.Game) entities[1], (Store.User) entities[2]));
  }

  /**
   * Fills entities with the session, game and user the CAP names, and checks CAP_SIG: the sha1 of
   * "OPERATION resource CAP body secrets", the secrets in the order of the CAP.
   */
  private void identify(String cap, String capSig, String operationAndResource, String body, Store.Entity[] entities) throws ApiError {
    if (cap == null) {
      throw new ApiError(401, ApiError.INVALID_SESSION, "Invalid session");
    }
    StringBuilder secrets = new StringBuilder();
    String[] parts = cap.split(" ");
    for (int i = 2; i < parts.length; i++) {
      String[] typeAndGuid = parts[i].split(":", 2);
      int type = ENTITY_TYPES.indexOf(typeAndGuid[0]);
      String guid = typeAndGuid.length > 1 ? typeAndGuid[1] : "";
      Store.Entity entity = type == 0 ? store.sessions.get(guid) : type == 1 ? store.games.get(guid) : type == 2 ? store.user(guid) : null;
      if (entity == null) {
        throw type == 0 ? new ApiError(401, ApiError.INVALID_SESSION, "Invalid session")
            : new ApiError(401, ApiError.INVALID_SIGNATURE, "Invalid signature");
      }
      entities[type] = entity;
      secrets.append(entity.secret);
    }
    if (entities[0] == null) {
      throw new ApiError(401, ApiError.INVALID_SESSION, "Invalid session");
    }
    if (!Store.sha1(operationAndResource + " " + cap + " " + body + " " + secrets).equals(capSig)) {
      throw new ApiError(401, ApiError.INVALID_SIGNATURE, "Invalid signature");
    }
  }

  private static String decode(String string) {
    return URLDecoder.decode(string, StandardCharsets.UTF_8);
  }
}

/*
 * Stand-in for the rewards server that me.lorlato.sdk.core.ApiClient talks to. It is not the real
 * service: its app key, secret, achievement and leaderboard ids, promos and notification id come
 * from stubs/rewards.json, and every answer is computed from the request. Tests and the launcher
 * start it in-process on the port of the manifest's me.lorlato.API_URL setting.
 */
package rewards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.lorlato.sdk.core.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RewardsServer {

  /** What the server serves: key, secret, ids, promos and notification id. */
  public final JSONObject data;
  /** The user info pairs that user/info requests sent. */
  public final Map<String, String> userInfo = new HashMap<>();
  private final Set<String> tokens = new HashSet<>();
  private final Set<String> unlocked = new HashSet<>();
  private final Set<String> saved = new HashSet<>();
  private final Random random = new Random();
  private final HttpServer server;

  private RewardsServer(int port) throws Exception {
    data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/rewards.json")), StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts a server on the port of the app's me.lorlato.API_URL setting. */
  public static RewardsServer start(Context context) throws Exception {
    String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
        PackageManager.GET_META_DATA).metaData.getString(ApiClient.API_URL);
    return new RewardsServer(Uri.parse(url).getPort());
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(1);
    if (path.equals("reward.png")) {
      send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/reward.png")));
      return;
    }
    int status = 200;
    JSONObject answer;
    try {
      synchronized (this) {
        answer = answer(exchange, path);
      }
    } catch (Refusal refusal) {
      status = refusal.status;
      answer = new JSONObject(Map.of("message", refusal.getMessage()));
    } catch (Exception e) {
      status = 400;
      answer = new JSONObject(Map.of("message", "Bad request: " + e));
    }
    send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject answer(HttpExchange exchange, String path) throws Exception {
    String query = exchange.getRequestURI().getRawQuery();
    Map<String, String> params = new HashMap<>();
    for (String pair : query.split("&")) {
      String[] parts = pair.split("=", 2);
      params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
    }
    int sigAt = query.lastIndexOf("&sig=");
    if (!data.getString("app_key").equals(params.get("app_key"))) {
      throw new Refusal(401, "Unknown app key: " + params.get("app_key"));
    }
    if (sigAt < 0 || !sign(query.substring(0, sigAt)).equals(params.get("sig"))) {
      throw new Refusal(401, "Invalid signature");
    }
    if (!path.equals("session/start") && !tokens.contains(params.get("session_token"))) {
      throw new Refusal(401, "Unknown session token");
    }
    String reward = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/reward.png";
    JSONObject answer = new JSONObject();
    String id = params.get("id");
    switch (path) {
      case "session/start":
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        answer.put("session_token", token);
        JSONArray achievements = new JSONArray();
        for (Object achievement : list("achievements")) {
          achievements.put(new JSONObject().put("id", achievement).put("unlocked", unlocked.contains(achievement)));
        }
        JSONArray leaderboards = new JSONArray();
        for (Object leaderboard : list("leaderboards")) {
          leaderboards.put(new JSONObject().put("id", leaderboard).put("saved", saved.contains(leaderboard)));
        }
        answer.put("achievements", achievements).put("leaderboards", leaderboards);
        answer.put("notification_id", data.opt("notification_id"));
        return testReward(answer, params, reward, "Session started", "Your session started");
      case "session/end":
        tokens.remove(params.get("session_token"));
        return testReward(answer, params, reward, "Session ended", "Your session ended");
      case "achievement/unlock":
        known("achievements", id);
        if (unlocked.add(id)) {
          answer.put("reward", reward("Achievement unlocked", "You unlocked " + id, reward));
        }
        return answer;
      case "leaderboard/save":
        known("leaderboards", id);
        int score = Integer.parseInt(params.get("score"));
        if (saved.add(id)) {
          answer.put("reward", reward("Score saved", "You scored " + score + " on " + id, reward));
        }
        return answer;
      case "user/location":
        Double.parseDouble(params.get("latitude"));
        Double.parseDouble(params.get("longitude"));
        return answer;
      case "user/info":
        params.keySet().removeAll(Set.of("app_key", "session_token", "orientation", "test", "sig"));
        userInfo.putAll(params);
        return answer;
      case "promos":
        return answer.put("promos", data.getJSONArray("promos"));
      case "notification":
        if (data.isNull("notification_id")) {
          throw new Refusal(404, "No notification layout");
        }
        return answer.put("id", data.getString("notification_id"));
      default:
        throw new Refusal(404, "Unknown path: " + path);
    }
  }

  private Set<Object> list(String name) throws Exception {
    Set<Object> ids = new HashSet<>();
    JSONArray array = data.getJSONArray(name);
    for (int i = 0; i < array.length(); i++) {
      ids.add(array.get(i));
    }
    return ids;
  }

  private void known(String name, String id) throws Exception {
    if (!list(name).contains(id)) {
      throw new Refusal(404, "Unknown id in " + name + ": " + id);
    }
  }

  // A session start or end brings a reward at the request's test percentage, none without it.
  private JSONObject testReward(JSONObject answer, Map<String, String> params, String url, String title,
      String message) throws Exception {
    String test = params.get("test");
    if (test != null && random.nextInt(100) < Integer.parseInt(test)) {
      answer.put("reward", reward(title, message, url));
    }
    return answer;
  }

  private static JSONObject reward(String title, String message, String url) throws Exception {
    return new JSONObject().put("title", title).put("message", message).put("notification_url", url);
  }

  private String sign(String query) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(data.getString("app_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal(query.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static final class Refusal extends Exception {
    final int status;

    Refusal(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}

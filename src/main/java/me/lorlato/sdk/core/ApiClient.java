package me.lorlato.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONException;
import org.json.JSONObject;

import me.lorlato.api.KPSettings;
import me.lorlato.sdk.http.HttpTask;

// Sends the Kiip API requests: signed GETs to the server that the manifest names under
// me.lorlato.API_URL, answered as JSON objects.
public final class ApiClient {

  /**
   * Paths are appended to this value as they are, so the URL it names must end with a slash.
   */
  public static final String API_URL = "me.lorlato.API_URL";

  public static abstract class ApiCallback {
    public abstract void onSuccess(JSONObject json);

    public abstract void onFailure(ApiResponse<JSONObject> response);
  }

  public static final class ApiResponse<T> {
    private final int code;
    private final T body;

    ApiResponse(int code, T body) {
      this.code = code;
      this.body = body;
    }

    // The HTTP status, or -1 when no answer came.
    public int getCode() {
      return code;
    }

    public T getBody() {
      return body;
    }
  }

  public String sessionToken;
  public String orientation = "portrait";
  private final KPSettings settings;
  private final String baseUrl;
  private HttpClient client;

  public ApiClient(Context context, KPSettings settings) {
    this.settings = settings;
    // The base URL is read once, from the application's manifest meta-data.
    try {
      this.baseUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA).metaData.getString(API_URL);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    setUserAgent(null);
  }

  // One pooled client serves all of this client's requests; a null agent keeps the default one.
  public ApiClient setUserAgent(String userAgent) {
    // Requests already sent keep the old client, since each HttpTask takes the client when it is
    // made.
    client = createClient(userAgent);
    return this;
  }

  // A client that takes several requests at once over plain http: the TLS classes of httpclient
  // are shadowed by the platform's own org.apache.http classes, so none are loaded.
  static HttpClient createClient(String userAgent) {
    // Only "http" is registered, so a base URL using https has no socket factory to connect with.
    Registry<ConnectionSocketFactory> http = RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
    return HttpClients.custom().setUserAgent(userAgent)
        .setConnectionManager(new PoolingHttpClientConnectionManager(http)).build();
  }

  public void startSession(ApiCallback callback, String... params) {
    send("session/start", callback, params);
  }

  public void endSession(ApiCallback callback) {
    send("session/end", callback, new String[0]);
  }

  public void unlockAchievement(String id, ApiCallback callback, String... params) {
    send("achievement/unlock", callback, params, "id", id);
  }

  public void saveLeaderboard(String id, int score, ApiCallback callback, String... params) {
    // The score goes as decimal text, e.g. 12 gives score=12.
    send("leaderboard/save", callback, params, "id", id, "score", String.valueOf(score));
  }

  public void setUserLocation(Location location, ApiCallback callback) {
    // Coordinates go as String.valueOf of the double, e.g. 52.52 gives latitude=52.52.
    send("user/location", callback, new String[0], "latitude", String.valueOf(location.getLatitude()),
        "longitude", String.valueOf(location.getLongitude()));
  }

  public void setUserInfo(Map<String, String> attributes) {
    // Flattens the map to name, value, name, value in the map's iteration order; the answer is
    // read and then dropped, as there is no callback.
    String[] pairs = new String[attributes.size() * 2];
    int i = 0;
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      pairs[i++] = attribute.getKey();
      pairs[i++] = attribute.getValue();
    }
    send("user/info", null, pairs);
  }

  public void getActivePromos(ApiCallback callback) {
    send("promos", callback, new String[0]);
  }

  public void getNotification(ApiCallback callback) {
    send("notification", callback, new String[0]);
  }

  // The query holds the app key, the session token when there is one, the orientation, the test
  // percentage in test mode, then the call's pairs and the caller's params, and is signed last.
  private void send(String path, ApiCallback callback, String[] params, String... pairs) {
    StringBuilder query = new StringBuilder();
    append(query, "app_key", settings.appKey);
    // Left out while sessionToken is null.
    if (sessionToken != null) append(query, "session_token", sessionToken);
    append(query, "orientation", orientation);
    // A percentage of 0 or less sends no test parameter.
    if (settings.testPercentage > 0) append(query, "test", String.valueOf(settings.testPercentage));
    // Names and values alternate; an odd trailing name is dropped, since the loop needs i + 1
    // inside the array.
    for (int i = 0; i + 1 < pairs.length; i += 2) append(query, pairs[i], pairs[i + 1]);
    // Caller params follow the call's own pairs, so a repeated name appears twice, and both are
    // signed.
    for (int i = 0; i + 1 < params.length; i += 2) append(query, params[i], params[i + 1]);
    // The signature covers the encoded query exactly as sent, without sig itself; reordering or
    // re-encoding it after signing breaks the match.
    String url = baseUrl + path + "?" + query + "&sig=" + sign(query.toString());
    // ResultCallback runs even when callback is null, so every answer is still read.
    new HttpTask(client, url).setCallback(new ResultCallback(callback)).execute();
  }

  private static void append(StringBuilder query, String name, String value) {
    try {
      // The '&' goes before every pair but the first.
      if (query.length() > 0) query.append('&');
      // URLEncoder gives form encoding, e.g. "a b" becomes a+b.
      query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8, so this is not expected to run.
      throw new IllegalStateException(e);
    }
  }

  // Lowercase hex HMAC-SHA1 of the query, keyed with the app secret.
  private String sign(String query) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(settings.appSecret.getBytes("UTF-8"), "HmacSHA1"));
      StringBuilder hex = new StringBuilder();
      // %02x keeps leading zeros and shows bytes unsigned, e.g. 10 gives "0a" and -1 gives "ff";
      // the 20-byte MAC gives 40 characters.
      for (byte b : mac.doFinal(query.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  // Reads every answer, so its connection goes back to the pool, and hands it to the callback when
  // there is one: a status of 400 or more, an unreadable body or no answer at all is a failure.
  private static final class ResultCallback implements HttpTask.Callback {
    private final ApiCallback callback;

    ResultCallback(ApiCallback callback) {
      this.callback = callback;
    }

    public void onSuccess(HttpTask task) {
      int code = task.getStatusCode();
      // No content reads as the empty string, which JSONObject rejects, so an empty answer counts
      // as a failure.
      String text = "";
      InputStream content = task.getContent();
      if (content != null) {
        Scanner scanner = new Scanner(content, "UTF-8").useDelimiter("\\A");
        text = scanner.hasNext() ? scanner.next() : "";
        // Closing the scanner closes the stream, which hands the connection back to the pool.
        scanner.close();
      }
      JSONObject body;
      try {
        body = new JSONObject(text);
      } catch (JSONException e) {
        // An unreadable body fails with its real status and the parser's message, even when the
        // status is below 400.
        failed(code, e.getMessage());
        return;
      }
      // With no callback the answer has still been read and parsed above.
      if (callback == null) {
        return;
      }
      // Any status below 400 goes to onSuccess.
      if (code >= 400) {
        callback.onFailure(new ApiResponse<JSONObject>(code, body));
      } else {
        callback.onSuccess(body);
      }
    }

    public void onFailure(HttpTask task) {
      Throwable error = task.getError();
      // -1 marks a request that got no answer; a fixed text stands in when the task holds no
      // error.
      failed(-1, error != null ? error.getMessage() : "The request failed");
    }

    private void failed(int code, String message) {
      Log.w("Kiip", "Request failed: (" + code + ") " + message);
      if (callback == null) {
        return;
      }
      // Failures built here carry a body with only "message", so callers read it the same way as a
      // server's error body.
      JSONObject body = new JSONObject();
      try {
        // A null message leaves the key out, and optString("message") then gives "".
        body.put("message", message);
      } catch (JSONException e) {
      }
      callback.onFailure(new ApiResponse<JSONObject>(code, body));
    }
  }
}

/*
 * Applies a start-session response to the manager: it stores the token, replaces the achievement
 * and leaderboard maps when the response carries those arrays, and keeps or drops the cached
 * notification layout. It then clears sessionPending and reports to the listener, going through
 * rewardNotifier when a reward arrives while the presenter is idle. Every listener call is skipped
 * when listener is null.
 */
package me.lorlato.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.lorlato.sdk.cache.ResourceCache;
import me.lorlato.sdk.core.ApiClient;

final class StartSessionCallback extends ApiClient.ApiCallback {

  private KPManager manager;
  private KPManager.KPRequestListener listener;

  StartSessionCallback(KPManager manager, KPManager.KPRequestListener listener) {
    this.manager = manager;
    this.listener = listener;
  }

  @Override
  public final void onSuccess(JSONObject json) {
    // An absent or null token leaves isAuthenticated false, so the manager's later requests stay
    // no-ops.
    manager.apiClient.sessionToken = (!json.isNull("session_token")) ? json.optString("session_token") : null;
    JSONArray achievements = json.optJSONArray("achievements");
    if (achievements != null) {
      // The map is cleared only when the array is present, so a response without it keeps the
      // earlier entries; for duplicate ids the last entry wins.
      manager.achievements.clear();
      for (int i = 0; i < achievements.length(); i++) {
        JSONObject achievementJson = achievements.optJSONObject(i);
        Achievement achievement = new Achievement(achievementJson);
        manager.achievements.put(achievement.id, achievement);
      }
    }
    JSONArray leaderboards = json.optJSONArray("leaderboards");
    if (leaderboards != null) {
      manager.leaderboards.clear();
      for (int j = 0; j < leaderboards.length(); j++) {
        JSONObject leaderboardJson = leaderboards.optJSONObject(j);
        Leaderboard leaderboard = new Leaderboard(leaderboardJson);
        manager.leaderboards.put(leaderboard.id, leaderboard);
      }
    }
    String notification_id = json.optString("notification_id");
    // isNull is also true for an absent key. In that case both cached notification files are
    // deleted, and the presenter is reattached when it currently holds a resource.
    if (json.isNull("notification_id")) {
      ResourceCache cache = ResourceCache.getInstance();
      cache.delete("notification_layout.json");
      cache.delete("notification_bg.png");
      if (manager.resourcePresenter.getCurrent().resource != null) {
        manager.resourcePresenter.attach(manager.activity, manager.handler);
      }
    } else {
      if (notification_id != null) {
        // Only an existing cached layout is compared. With no cached file, nothing is fetched
        // here, and unparseable content is ignored.
        String content = ResourceCache.getInstance().read("notification_layout.json");
        if (content != null) {
          try {
            JSONObject layoutJson = new JSONObject(content);
            // Refetch the notification layout when the cached one is outdated.
            if (!notification_id.equals(layoutJson.optString("id"))) {
              ResourceCallback callback = new ResourceCallback(manager);
              manager.apiClient.getNotification(callback);
            }
          } catch (JSONException exception) {
          }
        }
      }
    }

    // Cleared before any listener call, so a listener that starts a new session isn't turned away.
    manager.sessionPending = false;
    // While the presenter is showing something, a reward in the response is not delivered, and the
    // listener finishes with null.
    if (!manager.resourcePresenter.isPresenting()) {
      JSONObject reward = json.optJSONObject("reward");
      if (reward != null) {
        String notificationUrl = null;
        if (!reward.isNull("notification_url")) {
          notificationUrl = reward.optString("notification_url");
        }
        RewardCallback requestCallback = new RewardCallback(manager, reward, listener);
        manager.rewardNotifier.sendNotification(notificationUrl, requestCallback);
      } else {
        if (listener != null) listener.onFinished(manager, null);
      }
    } else {
      if (listener != null) listener.onFinished(manager, null);
    }
  }

  @Override
  public final void onFailure(ApiClient.ApiResponse<JSONObject> response) {
    // Cleared before onError, so startSession called from onError sends a new request.
    manager.sessionPending = false;
    if (listener != null) listener.onError(response.getCode(), response.getBody().optString("message"));
  }
}

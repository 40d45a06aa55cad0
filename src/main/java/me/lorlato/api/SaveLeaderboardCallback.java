/*
 * Turns the server's answer to a leaderboard save into a listener call. A reward object in the
 * response goes to rewardNotifier inside a RewardCallback, which then takes over reporting to the
 * listener. Without a reward, the listener finishes with null. A failure reports the response code
 * and the body's message field.
 */
package me.lorlato.api;

import me.lorlato.sdk.core.ApiClient;

final class SaveLeaderboardCallback extends ApiClient.ApiCallback {

  private KPManager manager;
  private KPManager.KPRequestListener listener;

  SaveLeaderboardCallback(KPManager manager, KPManager.KPRequestListener listener) {
    this.manager = manager;
    this.listener = listener;
  }

  @Override
  public final void onSuccess(org.json.JSONObject json) {
    org.json.JSONObject reward = json.optJSONObject("reward");
    if (reward != null) {
      String notificationUrl = null;
      // isNull is checked first, so an absent or JSON-null notification_url leaves notificationUrl
      // null instead of going through optString.
      if (!reward.isNull("notification_url")) {
        notificationUrl = reward.optString("notification_url");
      }
      RewardCallback requestCallback = new RewardCallback(manager, reward, listener);
      manager.rewardNotifier.sendNotification(notificationUrl, requestCallback);
    } else {
      if (listener != null) listener.onFinished(manager, null);
    }
  }

  @Override
  public final void onFailure(ApiClient.ApiResponse<org.json.JSONObject> response) {
    if (listener != null) listener.onError(response.getCode(), response.getBody().optString("message"));
  }
}

package me.lorlato.api;

import me.lorlato.sdk.core.ApiClient;

// A session end answers like an unlock: maybe a reward, else a null result.
final class EndSessionCallback extends ApiClient.ApiCallback {

  private final ApiClient.ApiCallback rewardCallback;

  EndSessionCallback(KPManager manager, KPManager.KPRequestListener listener) {
    // Both outcomes go to an UnlockAchievementCallback, so the end's answer is read and reported
    // like an unlock's.
    this.rewardCallback = new UnlockAchievementCallback(manager, listener);
  }

  @Override
  public final void onSuccess(org.json.JSONObject json) {
    rewardCallback.onSuccess(json);
  }

  @Override
  public final void onFailure(ApiClient.ApiResponse<org.json.JSONObject> response) {
    rewardCallback.onFailure(response);
  }
}

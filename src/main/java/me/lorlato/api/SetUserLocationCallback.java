/*
 * Reports the outcome of a user location update: the listener gets a null result on success, or
 * the status and message on failure.
 */
package me.lorlato.api;

import me.lorlato.sdk.core.ApiClient;

final class SetUserLocationCallback extends ApiClient.ApiCallback {

  private KPManager manager;
  private KPManager.KPRequestListener listener;

  SetUserLocationCallback(KPManager manager, KPManager.KPRequestListener listener) {
    this.manager = manager;
    this.listener = listener;
  }

  @Override
  public final void onSuccess(org.json.JSONObject json) {
    // The answer's body is not read, so success carries no data.
    if (listener != null) listener.onFinished(manager, null);
  }

  @Override
  public final void onFailure(ApiClient.ApiResponse<org.json.JSONObject> response) {
    if (listener != null) listener.onError(response.getCode(), response.getBody().optString("message"));
  }
}

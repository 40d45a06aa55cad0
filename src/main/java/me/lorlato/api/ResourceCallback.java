/*
 * Stores a fetched notification layout in the shared cache on success, and on failure only logs
 * the status and message.
 */
package me.lorlato.api;

import android.util.Log;

import me.lorlato.sdk.cache.ResourceCache;
import me.lorlato.sdk.core.ApiClient;

// Keeps the fetched notification layout in the cache.
final class ResourceCallback extends ApiClient.ApiCallback {

  ResourceCallback(KPManager manager) {
  }

  @Override
  public final void onSuccess(org.json.JSONObject json) {
    // The whole answer is written as JSON text under a fixed name, replacing any earlier copy.
    ResourceCache.getInstance().write("notification_layout.json", json.toString());
  }

  @Override
  public final void onFailure(ApiClient.ApiResponse<org.json.JSONObject> response) {
    Log.w("Kiip", "Notification layout not fetched: (" + response.getCode() + ") "
        + response.getBody().optString("message"));
  }
}

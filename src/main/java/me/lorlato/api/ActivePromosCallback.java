/*
 * Turns a successful answer into a list of promos and passes it to the listener, or passes the
 * failure's status and message instead; a null listener gets nothing.
 */
package me.lorlato.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.lorlato.sdk.core.ApiClient;

// Hands the listener each promo as a map of its string values.
final class ActivePromosCallback extends ApiClient.ApiCallback {

  private KPManager manager;
  private KPManager.KPRequestListener listener;

  ActivePromosCallback(KPManager manager, KPManager.KPRequestListener listener) {
    this.manager = manager;
    this.listener = listener;
  }

  @Override
  public final void onSuccess(org.json.JSONObject json) {
    List<Map<String, String>> promos = new ArrayList<Map<String, String>>();
    org.json.JSONArray array = json.optJSONArray("promos");
    // A missing or non-array promos key leaves the list empty, so the listener still receives a
    // list.
    for (int i = 0; array != null && i < array.length(); i++) {
      org.json.JSONObject promoJson = array.optJSONObject(i);
      Map<String, String> promo = new HashMap<String, String>();
      for (Iterator<String> keys = promoJson.keys(); keys.hasNext();) {
        String key = keys.next();
        // optString turns numbers, booleans and nested JSON into their text, so every value fits
        // the string map.
        promo.put(key, promoJson.optString(key));
      }
      promos.add(promo);
    }
    if (listener != null) listener.onFinished(manager, promos);
  }

  @Override
  public final void onFailure(ApiClient.ApiResponse<org.json.JSONObject> response) {
    // The code is -1 when no answer came, and the message is empty when the body holds none.
    if (listener != null) listener.onError(response.getCode(), response.getBody().optString("message"));
  }
}

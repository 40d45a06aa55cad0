/*
 * Builds a KPResource from the reward's title and message plus the image RewardNotifier fetched,
 * and passes it to the listener when there is one.
 */
package me.lorlato.api;

import android.graphics.drawable.Drawable;

import me.lorlato.sdk.core.RewardNotifier;

// Gets the reward's image from RewardNotifier and hands the reward to the listener as a
// notification.
final class RewardCallback implements RewardNotifier.Callback {

  private KPManager manager;
  private org.json.JSONObject reward;
  private KPManager.KPRequestListener listener;

  RewardCallback(KPManager manager, org.json.JSONObject reward, KPManager.KPRequestListener listener) {
    this.manager = manager;
    this.reward = reward;
    this.listener = listener;
  }

  @Override
  public final void onNotification(Drawable image) {
    KPResource res = new KPResource();
    res.title = reward.optString("title");
    // optString gives an empty title or message when the reward JSON lacks that key.
    res.message = reward.optString("message");
    res.image = image;
    // Every reward built here is placed top center, whatever the reward JSON holds.
    res.position = KPManager.KPPosition.NOTIFICATION_TOP_CENTER;
    if (listener != null) listener.onFinished(manager, res);
  }
}

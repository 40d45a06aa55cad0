package me.lorlato.sdk.core;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.HttpClient;

import me.lorlato.sdk.http.HttpTask;

// Fetches a reward's image before the reward is handed on.
public final class RewardNotifier {

  public interface Callback {
    // The fetched image, or null when the reward has none or the fetch failed.
    public void onNotification(Drawable image);
  }

  /**
   * A client of its own, with the default user agent.
   */
  private final HttpClient client = ApiClient.createClient(null);

  public final void sendNotification(String url, final Callback callback) {
    // With no URL the callback runs at once on the caller's thread, with no image.
    if (url == null) {
      callback.onNotification(null);
      return;
    }
    new HttpTask(client, url).setCallback(new HttpTask.Callback() {
      @Override
      public void onSuccess(HttpTask task) {
        Drawable image = null;
        InputStream content = task.getContent();
        // Only a 200 with a body is decoded; any other answer still reaches the callback, with
        // null.
        if (task.getStatusCode() == 200 && content != null) {
          image = Drawable.createFromStream(content, task.getUrl());
        }
        try {
          // Closing reads the rest of the body, which hands the connection back to the pool.
          if (content != null) content.close();
        } catch (IOException e) {
        }
        callback.onNotification(image);
      }

      @Override
      public void onFailure(HttpTask task) {
        // A failed fetch still calls back, so the reward is handed on without an image.
        callback.onNotification(null);
      }
    }).execute();
  }
}

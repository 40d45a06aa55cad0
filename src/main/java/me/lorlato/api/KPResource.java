package me.lorlato.api;

import android.graphics.drawable.Drawable;

// A reward to show: its text, its image (null when it has none) and where it is shown.
public final class KPResource {

  public String title;
  public String message;
  public Drawable image;
  /**
   * RewardCallback sets this to NOTIFICATION_TOP_CENTER.
   */
  public KPManager.KPPosition position;
}

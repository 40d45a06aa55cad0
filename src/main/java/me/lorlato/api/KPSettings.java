package me.lorlato.api;

// The app's key and secret for the Kiip API. A test percentage above 0 puts the session in test
// mode, where the server hands out rewards at that rate.
public final class KPSettings {

  public final String appKey;
  public final String appSecret;
  public final int testPercentage;

  public KPSettings(String appKey, String appSecret) {
    // A percentage of 0 means ApiClient sends no test parameter, so the session is not in test
    // mode.
    this(appKey, appSecret, 0);
  }

  public KPSettings(String appKey, String appSecret, int testPercentage) {
    this.appKey = appKey;
    this.appSecret = appSecret;
    this.testPercentage = testPercentage;
  }
}

/*
 * Keeps one client-side session with the reward server and routes the app's requests through it.
 * startSession sends at most one start request at a time, guarded by sessionPending under lock.
 * StartSessionCallback stores the returned token in apiClient and fills the achievements and
 * leaderboards maps that unlockAchievement and saveLeaderboard look up. Every request method
 * except showResource returns without doing anything while no token is held. setContext creates
 * the ResourcePresenter that destroy and a successful start response use, so it has to run first.
 */
package me.lorlato.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lorlato.sdk.cache.ResourceCache;
import me.lorlato.sdk.core.ApiClient;
import me.lorlato.sdk.core.ResourcePresenter;
import me.lorlato.sdk.core.RewardNotifier;

// Entry point to the Kiip API.
//
// Call startSession before any other request: the other requests do nothing
// until the server has handed out a session token. endSession drops the token.
public final class KPManager {

  /**
   * Receives the outcome of one request; result is null when the server sent no reward, or when
   * the achievement or leaderboard was already done and no request was sent.
   */
  public interface KPRequestListener<T> {

    // Called after a request has finished successfully. The result may be null.
    public void onFinished(KPManager self, T result);

    // Called when a request to Kiip fails, with an error code and message.
    public void onError(int code, String error);
  }

  public static interface KPResourceListener {
    public void onReward(KPManager self, String name, KPResource resource);
    public void onPromo(KPManager self, KPResource resource);
  }

  public static interface KPViewListener {

    // Called when a Kiip notification is shown.
    public void onNotificationDidShow(KPResource resource);

    // Called when a Kiip notification is dismissed.
    public void onNotificationDidDismiss(KPResource resource, boolean opened);

    // Called when a fullscreen message is shown.
    public void onFullscreenDidShow(KPResource resource);

    // Called when a fullscreen message is dismissed.
    public void onFullscreenDidDismiss(KPResource resource);
  }

  public static interface KPContentListener {
  }

  public static interface KPSwarmListener {
  }

  public static enum KPPosition {
    NOTIFICATION_TOP_CENTER, NOTIFICATION_BOTTOM_CENTER, FULLSCREEN;
  }

  /**
   * Together with VERSION_NAME, this ends the user agent string built by buildUserAgent.
   */
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.0.10-1 2011-11-22";

  /**
   * Only setInstance assigns this shared instance, and destroy resets it to null.
   */
  private static KPManager instance;

  KPViewListener viewListener;
  private KPContentListener contentListener;
  private KPSwarmListener swarmListener;
  final Handler handler;
  final ApiClient apiClient;
  final RewardNotifier rewardNotifier;
  Activity activity;
  /**
   * Keyed by id and filled from the start-session response; unlockAchievement treats any id
   * missing here as invalid.
   */
  Map<String, Achievement> achievements;
  Map<String, Leaderboard> leaderboards;
  ResourcePresenter resourcePresenter;
  float density;
  private int notificationResource = -1;
  /**
   * Set by beginSession and cleared by either StartSessionCallback outcome; volatile so that a
   * clear done by a callback outside lock is seen by later beginSession calls.
   */
  volatile boolean sessionPending = false;
  /**
   * Guards only the check-and-set of sessionPending, so two concurrent startSession calls can't
   * both send a request.
   */
  private Object lock = new Object();
  private final Context context;

  /**
   * Handed to the presenter when setContext creates it.
   */
  private ResourcePresenter.SessionCallback sessionCallback = new PresenterSessionCallback(this);

  public static void setInstance(KPManager inst) {
    instance = inst;
  }

  public static KPManager getInstance() {
    return instance;
  }

  /**
   * Keeps only the application context in the field, so a passed activity isn't held here. new
   * Handler() binds to the calling thread's Looper, so the constructor must run on a thread that
   * has one. Each construction replaces the global ResourceCache instance.
   */
  public KPManager(Context context, KPSettings settings) {
    this.context = context.getApplicationContext();
    handler = new Handler();
    apiClient = new ApiClient(context, settings).setUserAgent(buildUserAgent(context));
    rewardNotifier = new RewardNotifier();
    achievements = new HashMap<String, Achievement>();
    leaderboards = new HashMap<String, Leaderboard>();
    density = context.getResources().getDisplayMetrics().density;
    ResourceCache.setInstance(new ResourceCache(context, "kiip"));
  }

  // Moves the resource presenter over to the new activity.
  public final void setContext(Activity newActivity) {
    // Passing the current activity again does nothing; the first call compares against null and so
    // always proceeds.
    if (!newActivity.equals(activity)) {
      activity = newActivity;
      setInterfaceOrientation(newActivity.getResources().getConfiguration().orientation);
      // The first call creates the presenter; later calls detach it from the old activity before
      // attaching and resuming it on the new one.
      if (resourcePresenter == null) {
        resourcePresenter = new ResourcePresenter(newActivity, handler, sessionCallback);
      }
      else
      {
        resourcePresenter.detach();
        resourcePresenter.attach(newActivity, handler);
        resourcePresenter.resume();
      }
    }
  }

  public final KPManager setKPViewListener(KPViewListener listener) {
    this.viewListener = listener;
    return this;
  }

  public final KPManager setSwarmListener(KPSwarmListener listener) {
    swarmListener = listener;
    return this;
  }

  public final KPManager setContentListener(KPContentListener listener) {
    contentListener = listener;
    return this;
  }

  public final KPManager setNotificationResource(int resource) {
    notificationResource = resource;
    return this;
  }

  public final int getNotificationResource() {
    return notificationResource;
  }

  public final KPManager startSession(KPRequestListener<KPResource> listener, String... params) {
    return beginSession(listener, params);
  }

  private KPManager beginSession(KPRequestListener<KPResource> listener, String... params) {
    // A call made while a start request is still in flight returns at once and never calls its
    // listener.
    synchronized (lock) {
      if (this.sessionPending) {
        return this;
      } else {
        this.sessionPending = true;
      }
    }
    // No request is sent while a token is held: the flag is cleared and the listener is not called.
    if (!isAuthenticated()) {
      StartSessionCallback cb = new StartSessionCallback(this, listener);
      apiClient.startSession(cb, params);
    } else {
      this.sessionPending = false;
    }
    return this;
  }

  public final void endSession(KPRequestListener<?> listener) {
    // The token is cleared as soon as the request is handed to apiClient, so isAuthenticated turns
    // false before the server answers. With a null listener, no callback object is created.
    if (this.isAuthenticated()) {
      EndSessionCallback endSessionCallback = (listener != null) ? new EndSessionCallback(this, listener) : null;
      apiClient.endSession(endSessionCallback);
      apiClient.sessionToken = null;
    }
  }

  public final void destroy(KPRequestListener<?> listener) {
    // Afterwards the manager shows nothing until setContext is given an activity again, because
    // activity is null.
    endSession(listener);
    resourcePresenter.detach();
    this.activity = null;
    instance = null;
  }

  public final void setUserLocation(Location location, KPRequestListener<?> listener) {
    // A null location is ignored silently, just like a missing session.
    if (isAuthenticated() && (location != null)) {
      SetUserLocationCallback cb = new SetUserLocationCallback(this, listener);
      apiClient.setUserLocation(location, cb);
    }
  }

  public final void setUserInfo(Map<String, String> attributes) {
    if (isAuthenticated()) {
      apiClient.setUserInfo(attributes);
    }
  }

  /**
   * While authenticated there are three outcomes: an unknown id reports error code 0, an already
   * unlocked achievement finishes with null and sends nothing, and anything else goes to the
   * server. The first two paths call listener directly, so it must not be null.
   */
  public final void unlockAchievement(
      String achievementId, KPRequestListener<KPResource> listener, String... params) {
    if (this.isAuthenticated()) {
      Achievement achievement = achievements.get(achievementId);
      if (achievement == null) {
        listener.onError(0, "Invalid achievement_id: " + achievementId);
      } else {
        if (achievement.unlocked) {
          listener.onFinished(this, null);
        } else {
          UnlockAchievementCallback cb = new UnlockAchievementCallback(this, listener);
          apiClient.unlockAchievement(achievementId, cb, params);
        }
      }
    }
  }

  /**
   * Follows the same three paths as unlockAchievement, using leaderboards and the saved flag;
   * score is only sent on the server path.
   */
  public final void saveLeaderboard(String leaderboardId,
                                    int score,
                                    KPRequestListener<KPResource> listener,
                                    String... params) {
    if (this.isAuthenticated()) {
      Leaderboard leaderboard = leaderboards.get(leaderboardId);
      if (leaderboard == null) {
        listener.onError(0, "Invalid leaderboard_id: " + leaderboardId);
      } else {
        if (leaderboard.saved) {
          listener.onFinished(this, null);
        } else {
          SaveLeaderboardCallback cb = new SaveLeaderboardCallback(this, listener);
          apiClient.saveLeaderboard(leaderboardId, score, cb, params);
        }
      }
    }
  }

  public final void getActivePromos(KPRequestListener<List<Map<String, String>>> listener) {
    if (this.isAuthenticated()) {
      // With a null listener, the request is still sent but has no callback.
      ActivePromosCallback cb = (listener != null) ? new ActivePromosCallback(this, listener) : null;
      apiClient.getActivePromos(cb);
    }
  }

  /**
   * Returns false when no activity is set or it is finishing; otherwise it returns whatever the
   * presenter reports.
   */
  public final boolean showResource(KPResource resource) {
    if (activity != null && !activity.isFinishing()) {
      return resourcePresenter.present(resource);
    } else {
      return false;
    }
  }

  /**
   * Landscape maps to "landscape"; portrait, square and undefined all map to "portrait"; any other
   * value throws.
   */
  public final void setInterfaceOrientation(int orientation) {
    switch (orientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        apiClient.orientation = "landscape";
        break;
      case Configuration.ORIENTATION_SQUARE:
      case Configuration.ORIENTATION_UNDEFINED:
      case Configuration.ORIENTATION_PORTRAIT:
        apiClient.orientation = "portrait";
        break;
      default:
        throw new RuntimeException("Invalid Orientation");
    }
  }

  public final boolean isNetworkConnected() {
    ConnectivityManager ncm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = ncm.getActiveNetworkInfo();
    // False both when there is no active network and when one exists but isn't connected.
    return ni != null && ni.isConnected();
  }

  public final boolean isAuthenticated() {
    return apiClient.sessionToken != null;
  }

  /**
   * Joins five fields with "; ": OS release, default locale, model/device, the app's package with
   * versionCode and versionName, and the SDK constants. If the package lookup fails, the defaults
   * stay, so that field reads " -1 " with an empty name and version; a found app with code 3 and
   * name "1.2" gives "com.example.app 3 1.2".
   */
  private static final String buildUserAgent(Context context) {
    String packageName = "";
    String versionName = "";
    int versionCode = -1;
    try {
      packageName = context.getPackageName();
      versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
      versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
    }
    catch (android.content.pm.PackageManager.NameNotFoundException e) {
    }
    return "Android " + android.os.Build.VERSION.RELEASE +
        "; " + java.util.Locale.getDefault().toString() +
        "; " + android.os.Build.MODEL + "/" + android.os.Build.DEVICE +
        "; " + packageName + " " + versionCode + " " + versionName +
        "; Kiip/Java " + VERSION_CODE + " " + VERSION_NAME;
  }
}

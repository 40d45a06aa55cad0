/*
 * Drives KPManager against an in-process RewardsServer that each test starts fresh and stops
 * afterwards. Each request's outcome is caught by a Result listener and awaited through
 * Launcher.runUntil, which idles the main looper for up to ten seconds. The server keeps its
 * tokens and its unlocked and saved ids for the life of one test, so a second session in the same
 * test sees what the first one did. Helpers build managers with a given secret and test value, and
 * started opens a session for the later steps.
 */
package me.lorlato.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lorlato.sdk.cache.ResourceCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rewards.Launcher;
import rewards.RewardsServer;

/** The SDK's requests, from KPManager through ApiClient and HttpTask to the stand-in server and back. */
@RunWith(RobolectricTestRunner.class)
public class KPManagerTest {

  /**
   * A new server per test, so ids that were unlocked or saved in one test never leak into another.
   */
  private RewardsServer server;
  private Activity activity;

  /** Records what a request's listener heard. */
  static final class Result implements KPManager.KPRequestListener<Object> {
    /**
     * Set by both callbacks, so await ends on success or failure alike; error or code tells which
     * one it was.
     */
    boolean done;
    /**
     * Stays null when onFinished gets null, as it does when the manager finishes an unlock or save
     * without a request.
     */
    Object value;
    int code;
    String error;

    @Override
    public void onFinished(KPManager self, Object result) {
      done = true;
      value = result;
    }

    @Override
    public void onError(int code, String error) {
      done = true;
      this.code = code;
      this.error = error;
    }
  }

  @Before
  public void setUp() throws Exception {
    // Binds to the port named in the app's me.lorlato.API_URL meta-data, which is where the SDK
    // sends its requests.
    server = RewardsServer.start(RuntimeEnvironment.getApplication());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    // Frees the port so the next test's start can bind it again.
    server.stop();
  }

  private KPManager manager(String secret, int test) {
    // The app key must match the server's app_key or every request gets a 401. The secret signs
    // the query, and the server checks that signature with its own HMAC.
    KPManager manager = new KPManager(activity, new KPSettings("player-app-key", secret, test));
    manager.setContext(activity);
    return manager;
  }

  @SuppressWarnings("unchecked")
  private static <T> KPManager.KPRequestListener<T> listener(Result result) {
    // Result is a KPRequestListener<Object>, which Java will not cast straight to
    // KPRequestListener<T>. Going through the wildcard lets one Result serve any request type, and
    // Result only keeps the value as an Object.
    return (KPManager.KPRequestListener<T>) (KPManager.KPRequestListener<?>) result;
  }

  private static Result await(Result result) throws Exception {
    // The condition is checked between 20 ms looper slices, so a callback has about 10000 ms of
    // wall time to arrive.
    assertTrue("no answer", Launcher.runUntil(() -> result.done, 10000));
    return result;
  }

  private KPManager started(int test) throws Exception {
    KPManager manager = manager("player-app-secret", test);
    Result result = new Result();
    manager.startSession(listener(result));
    // A null error means onError never ran, so the returned manager holds an open session.
    assertNull(await(result).error);
    return manager;
  }

  @Test
  public void startSessionHoldsTokenListsAndReward() throws Exception {
    // The server grants a start reward when random.nextInt(100) < test, so with 100 it always
    // grants one.
    KPManager manager = manager("player-app-secret", 100);
    Result result = new Result();
    manager.startSession(listener(result));
    await(result);
    assertTrue(manager.isAuthenticated());
    assertEquals(2, manager.achievements.size());
    // A fresh server has no unlocked ids, so the listed achievement comes back locked.
    assertFalse(manager.achievements.get("level_10").unlocked);
    assertTrue(manager.leaderboards.containsKey("high_score"));
    KPResource reward = (KPResource) result.value;
    assertEquals("Session started", reward.title);
    // The server's reward points notification_url at its own /reward.png, and the image is
    // expected to be loaded by the time the listener fires.
    assertNotNull(reward.image);

    Result refused = new Result();
    // With the wrong secret the server's HMAC of the query does not match sig, and its 401 status
    // and message reach onError unchanged.
    manager("wrong-secret", 0).startSession(listener(refused));
    assertEquals(401, await(refused).code);
    assertEquals("Invalid signature", refused.error);
  }

  @Test
  public void noAnswerEndsInOnFailureWithTheError() throws Exception {
    server.stop();
    Result result = new Result();
    manager("player-app-secret", 0).startSession(listener(result));
    // Nothing listens on the port, so the connection fails with no HTTP status and is reported as
    // -1.
    assertEquals(-1, await(result).code);
    assertTrue(result.error, result.error.contains("refused"));
  }

  @Test
  public void sessionStartsAgainAfterAHeldTokenAndFromOnError() throws Exception {
    KPManager manager = started(0);
    // A second start while a token is held, and an end, both with no listener, must leave the
    // manager able to start once more.
    manager.startSession(null);
    manager.endSession(null);
    Result restarted = new Result();
    manager.startSession(listener(restarted));
    assertNull(await(restarted).error);
    assertTrue(manager.isAuthenticated());

    server.stop();
    KPManager failing = manager("player-app-secret", 0);
    List<Integer> codes = new ArrayList<Integer>();
    failing.startSession(new KPManager.KPRequestListener<KPResource>() {
      public void onFinished(KPManager self, KPResource resource) {}

      public void onError(int code, String error) {
        codes.add(code);
        if (codes.size() == 1) {
          // Restarting from inside onError has to send a new request. The size check stops the
          // loop after the second failure.
          failing.startSession(this);
        }
      }
    });
    assertTrue(Launcher.runUntil(() -> codes.size() == 2, 10000));
  }

  @Test
  public void unlockAndSaveRewardOnceAndRefuseUnknownIds() throws Exception {
    KPManager manager = started(0);
    Result unlock = new Result();
    manager.unlockAchievement("first_win", listener(unlock));
    assertEquals("You unlocked first_win", ((KPResource) await(unlock).value).message);
    Result save = new Result();
    manager.saveLeaderboard("high_score", 120, listener(save));
    assertEquals("You scored 120 on high_score", ((KPResource) await(save).value).message);

    Result unknown = new Result();
    manager.unlockAchievement("nope", listener(unknown));
    // Asserted with no await, so this failure is reported before the call returns. The text
    // differs from the server's "Unknown id in ..." refusal, so it comes from the manager.
    assertEquals("Invalid achievement_id: nope", unknown.error);
    // The same Result is reused, and its error is overwritten.
    manager.saveLeaderboard("nope", 1, listener(unknown));
    assertEquals("Invalid leaderboard_id: nope", unknown.error);

    // A new session lists them as done: both finish at once with no request.
    KPManager next = started(0);
    Result again = new Result();
    next.unlockAchievement("first_win", listener(again));
    assertTrue(again.done);
    assertNull(again.value);
    Result saveAgain = new Result();
    // The higher score is still not sent, because a board that is listed as saved is skipped
    // whatever the score.
    next.saveLeaderboard("high_score", 500, listener(saveAgain));
    assertTrue(saveAgain.done);
    assertNull(saveAgain.value);
  }

  @Test
  public void endSessionAndDestroy() throws Exception {
    // test 100 makes sure the end answer carries a reward.
    KPManager manager = started(100);
    KPManager.setInstance(manager);
    Result end = new Result();
    manager.endSession(listener(end));
    // The manager stops counting as authenticated at once, before the end answer arrives.
    assertFalse(manager.isAuthenticated());
    assertEquals("Session ended", ((KPResource) await(end).value).title);
    // Clearing the static instance set above is part of what destroy does.
    manager.destroy(null);
    assertNull(KPManager.getInstance());
  }

  @Test
  public void userLocationInfoAndPromos() throws Exception {
    KPManager manager = started(0);
    Location location = new Location("gps");
    location.setLatitude(48.2);
    location.setLongitude(16.4);
    Result located = new Result();
    // The server parses both coordinates as doubles, so it would answer 400 if either were missing
    // or malformed.
    manager.setUserLocation(location, listener(located));
    await(located);
    assertNull(located.error);

    Map<String, String> info = new HashMap<String, String>();
    info.put("gender", "f");
    info.put("age", "31");
    manager.setUserInfo(info);
    // setUserInfo takes no listener, so the test polls the server. The server drops app_key,
    // session_token, orientation, test and sig, which leaves exactly the two pairs sent.
    assertTrue(Launcher.runUntil(() -> server.userInfo.equals(info), 10000));

    Result promos = new Result();
    manager.getActivePromos(listener(promos));
    // The promos come back as string maps, in the order of the server's promos array.
    List<Map<String, String>> list = (List<Map<String, String>>) await(promos).value;
    assertEquals(2, list.size());
    assertEquals("Spring bonus", list.get(0).get("title"));
    assertEquals("2x points", list.get(1).get("reward"));
  }

  @Test
  public void fullscreenResourceFollowsSetContextAndTellsTheViewListener() throws Exception {
    KPManager manager = manager("player-app-secret", 0);
    List<String> heard = new ArrayList<String>();
    manager.setKPViewListener(new KPManager.KPViewListener() {
      public void onNotificationDidShow(KPResource resource) {}

      public void onNotificationDidDismiss(KPResource resource, boolean opened) {}

      public void onFullscreenDidShow(KPResource resource) {
        heard.add("show " + resource.title);
      }

      public void onFullscreenDidDismiss(KPResource resource) {
        heard.add("dismiss " + resource.title);
      }
    });
    KPResource resource = new KPResource();
    resource.title = "Prize";
    assertTrue(manager.showResource(resource));
    // A KPResource with nothing set is refused, and it must not replace the dialog that the
    // following lines inspect.
    assertFalse(manager.showResource(new KPResource()));
    // Robolectric runs posted work only when the looper idles, so the dialog is on screen only
    // after this.
    shadowOf(Looper.getMainLooper()).idle();
    // The dialog's context wraps the activity, so the activity is reached through getBaseContext.
    assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

    Activity next = Robolectric.buildActivity(Activity.class).setup().get();
    // Moving to another activity shows the same resource again on it, and the latest dialog
    // becomes the moved one.
    manager.setContext(next);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog moved = ShadowDialog.getLatestDialog();
    assertSame(next, ((ContextWrapper) moved.getContext()).getBaseContext());
    assertTrue(Launcher.texts(moved.getWindow().getDecorView()).contains("Prize"));
    ((ViewGroup) moved.findViewById(android.R.id.content)).getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(moved.isShowing());
    // Only one show and one dismiss are heard, so moving the dialog tells the view listener
    // nothing.
    assertEquals(Arrays.asList("show Prize", "dismiss Prize"), heard);
  }

  @Test
  public void notificationLayoutCacheFollowsTheSession() throws Exception {
    KPManager manager = manager("player-app-secret", 0);
    ResourceCache cache = ResourceCache.getInstance();
    // ResourceCache is a singleton, so this old layout is what the session start must replace.
    cache.write("notification_layout.json", "{\"id\":\"layout-1\"}");
    manager.startSession(null);
    assertTrue(Launcher.runUntil(
        () -> cache.read("notification_layout.json").contains("layout-2"), 10000));

    // data.opt then yields JSON null for notification_id, and a notification request would get a
    // 404.
    server.data.put("notification_id", JSONObject.NULL);
    started(0);
    // Checked right after started returns, so the cached layout is already removed by the time the
    // session listener fires.
    assertNull(ResourceCache.getInstance().read("notification_layout.json"));
  }
}

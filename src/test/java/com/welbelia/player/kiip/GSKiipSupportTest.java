/*
 * Drives the Kiip bridge through PlayerActivity against a RewardsServer under Robolectric,
 * checking banners, reports queued before a session, session end and resume, retries and banner
 * placement. setUp clears the bridge's static fields by reflection and starts a fresh server, and
 * tearDown closes any dialog still showing so none carries into the next test. Banners are found
 * by polling shown dialogs for a title, and most tests wait through Launcher.runUntil because
 * answers arrive from background threads.
 */
package com.welbelia.player.kiip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelia.common.layouts.RotateFrameLayout;
import com.welbelia.player.PlayerActivity;
import com.welbelia.player.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import me.lorlato.api.KPManager;
import me.lorlato.api.KPResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import rewards.Launcher;
import rewards.RewardsServer;

/** The bridge's calls, through PlayerActivity and GSKiipSupport, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GSKiipSupportTest {

  private RewardsServer server;

  @Before
  public void setUp() throws Exception {
    // The bridge is static: each test starts it anew, as a new process would.
    for (String name : new String[] {"mKiipInitalized", "mKiipStarted", "mKiipDevelopment", "mActiveResource"}) {
      // setBoolean and get with a null target work only because these fields are static.
      field(name).setBoolean(null, false);
    }
    // The cast holds only because each of these static fields is a List; clearing drops anything
    // queued by the previous test.
    for (String name : new String[] {"mAchievementCache", "mScoreCache", "mResourceQueue"}) {
      ((List<?>) field(name).get(null)).clear();
    }
    // Orientation 0 gives every test the same banner placement, which the placement test shows is
    // the right edge.
    GSKiipSupport.setOrientation(0);
    // With no KPManager left, the next PlayerActivity builds its own, matching the destroy test's
    // check that it is gone afterwards.
    KPManager.setInstance(null);
    server = RewardsServer.start(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
    }
    server.stop();
  }

  private static Field field(String name) throws Exception {
    Field field = GSKiipSupport.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** Waits for a shown dialog whose title is the given one. */
  private static Dialog showing(String title) throws Exception {
    // A one-slot array lets the lambda record its find, since a lambda can't assign a local
    // variable.
    Dialog[] found = new Dialog[1];
    Launcher.runUntil(() -> {
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        // Only showing dialogs are searched, so a dismissed banner with the same title is not
        // found again, and a dialog without R.id.title is skipped.
        TextView text = dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title) : null;
        if (text != null && title.equals(text.getText().toString())) {
          found[0] = dialog;
        }
      }
      return found[0] != null;
    }, 10000);
    // The assert also catches a runUntil timeout, naming the missing title.
    assertNotNull("no banner " + title, found[0]);
    return found[0];
  }

  private static String text(Dialog dialog) {
    return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
  }

  private static ActivityController<PlayerActivity> startConnected() throws Exception {
    // setup() runs create, start and resume, so the bridge is started here; the connection then
    // comes asynchronously.
    ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
    assertTrue(Launcher.runUntil(GSKiipSupport::isConnected, 10000));
    return player;
  }

  @Test
  public void developmentStartShowsTheRewardBanner() throws Exception {
    GSKiipSupport.setDevelopment();
    Robolectric.buildActivity(PlayerActivity.class).setup();
    // Only setDevelopment differs from a plain start, yet a Session started reward is expected at
    // once.
    Dialog banner = showing("Session started");
    assertTrue(banner instanceof GSKiipNotification);
    assertEquals("Your session started", text(banner));
    assertNotNull(((ImageView) banner.findViewById(R.id.image)).getDrawable());
  }

  @Test
  public void achievementsAndScoresAreSentWhileConnected() throws Exception {
    startConnected();
    GSKiipSupport.unlockAchievement("first_win");
    Dialog banner = showing("Achievement unlocked");
    assertEquals("You unlocked first_win", text(banner));
    GSKiipSupport.postScore(12.9, "high_score");
    banner.dismiss();
    // 12.9 is reported as 12, so the score loses its fraction before it reaches the server rather
    // than being rounded to 13.
    assertEquals("You scored 12 on high_score", text(showing("Score saved")));
  }

  @Test
  public void achievementsReportedBeforeTheSessionAreSentOnceItStarts() throws Exception {
    // Unlocked with no activity and no session yet; the report is expected to be kept and sent
    // once the session starts.
    GSKiipSupport.unlockAchievement("level_10");
    Robolectric.buildActivity(PlayerActivity.class).setup();
    assertEquals("You unlocked level_10", text(showing("Achievement unlocked")));
  }

  @Test
  public void bannerSitsAtTheEdgeThatTheOrientationNames() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Each row is orientation, measured width, measured height and window gravity: 2 and 3 give a
    // 456 by 88 banner at top or bottom, 0 and 1 an 88 by 456 one at right or left.
    int[][] cases = {{2, 456, 88, Gravity.TOP}, {0, 88, 456, Gravity.RIGHT},
        {3, 456, 88, Gravity.BOTTOM}, {1, 88, 456, Gravity.LEFT}};
    for (int[] c : cases) {
      GSKiipNotification banner = new GSKiipNotification(activity, new KPResource(), c[0], null);
      banner.show();
      RotateFrameLayout layout = (RotateFrameLayout) banner.findViewById(R.id.layout_root);
      // An AT_MOST bound of 1000 is larger than either side, so the measured size is the banner's
      // own.
      int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
      layout.measure(spec, spec);
      assertEquals(c[1], layout.getMeasuredWidth());
      assertEquals(c[2], layout.getMeasuredHeight());
      assertEquals(c[3], banner.getWindow().getAttributes().gravity);
      banner.dismiss();
    }
  }

  @Test
  public void tappedBannerOpensFullscreenThenTheNextRewardShows() throws Exception {
    GSKiipSupport.setDevelopment();
    startConnected();
    Dialog banner = showing("Session started");
    GSKiipSupport.unlockAchievement("first_win");
    // Clicking the banner's root is expected to bring up a fullscreen dialog that is not a banner
    // and carries the session reward's message.
    banner.findViewById(R.id.layout_root).performClick();
    Dialog[] fullscreen = new Dialog[1];
    assertTrue(Launcher.runUntil(() -> {
      fullscreen[0] = ShadowDialog.getLatestDialog();
      // The latest dialog must differ from the banner, since the banner itself was the latest
      // before the tap.
      return fullscreen[0] != banner && fullscreen[0].isShowing();
    }, 10000));
    assertFalse(fullscreen[0] instanceof GSKiipNotification);
    assertTrue(Launcher.texts(fullscreen[0].getWindow().getDecorView()).contains("Your session started"));
    fullscreen[0].dismiss();
    // The achievement unlocked before the tap is still expected to show once the fullscreen dialog
    // is gone.
    showing("Achievement unlocked");
  }

  @Test
  public void bannerGoesAfterTenSeconds() throws Exception {
    GSKiipSupport.setDevelopment();
    Robolectric.buildActivity(PlayerActivity.class).setup();
    Dialog banner = showing("Session started");
    // The banner must survive 9000 ms of polling and be gone within 3000 more, so it closes
    // between 9 and 12 seconds after showing.
    assertFalse(Launcher.runUntil(() -> !banner.isShowing(), 9000));
    assertTrue(Launcher.runUntil(() -> !banner.isShowing(), 3000));
  }

  @Test
  public void stopEndsTheSessionStartResumesAndDestroyClears() throws Exception {
    GSKiipSupport.setDevelopment();
    ActivityController<PlayerActivity> player = startConnected();
    showing("Session started").dismiss();
    player.pause().stop();
    // Idling the main looper runs what stop posted, so isConnected is checked after it.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(GSKiipSupport.isConnected());
    // No dialog may show within 2000 ms while the activity is stopped.
    assertFalse(Launcher.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 2000));
    // The end's reward waits in the queue until the next session has started.
    player.start();
    showing("Session ended");
    player.stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
    // After destroy and an idle looper, the manager instance is expected to be cleared.
    assertNull(KPManager.getInstance());
  }

  @Test
  public void failedStartIsLoggedAndTriedAgainAfterThirtySeconds() throws Exception {
    // The server now accepts only another key, so the player's start is answered with 401.
    server.data.put("app_key", "another-app");
    Robolectric.buildActivity(PlayerActivity.class).setup();
    assertTrue(Launcher.runUntil(() -> !ShadowLog.getLogsForTag("KiipError").isEmpty(), 10000));
    // The log line joins the status and the server's message, as the callbacks pass them on.
    assertEquals("Start Session Failed: (401) Unknown app key: player-app-key",
        ShadowLog.getLogsForTag("KiipError").get(0).msg);
    assertFalse(GSKiipSupport.isConnected());
    server.data.put("app_key", "player-app-key");
    // 29 seconds of looper time, then a real 500 ms pause so any request sent too early could come
    // back, must not yet connect.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(GSKiipSupport.isConnected());
    // The 30th second brings the retry, which now succeeds with the restored key.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(Launcher.runUntil(GSKiipSupport::isConnected, 10000));
  }
}

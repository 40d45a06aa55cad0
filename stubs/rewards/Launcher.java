/*
 * Stand-in for the game engine that hosts the player: under Robolectric it starts the stand-in
 * rewards server, builds PlayerActivity, makes the engine's GSKiipSupport calls given on the
 * command line, runs the main looper while printing each reward that shows, then stops and
 * destroys the activity. Not part of the default test run; the README gives its command:
 *   -Dkiip.development            GSKiipSupport.setDevelopment() before the start
 *   -Dkiip.achievements=a,b       GSKiipSupport.unlockAchievement for each id
 *   -Dkiip.scores=board=12.5,...  GSKiipSupport.postScore for each pair
 *   -Dkiip.seconds=25             how long the main looper runs
 */
package rewards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbelia.player.PlayerActivity;
import com.welbelia.player.kiip.GSKiipNotification;
import com.welbelia.player.kiip.GSKiipSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void run() throws Exception {
    RewardsServer server = RewardsServer.start(RuntimeEnvironment.getApplication());
    try {
      if (System.getProperty("kiip.development") != null) {
        GSKiipSupport.setDevelopment();
      }
      ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
      for (String id : values("kiip.achievements")) {
        GSKiipSupport.unlockAchievement(id);
      }
      for (String pair : values("kiip.scores")) {
        String[] parts = pair.split("=");
        GSKiipSupport.postScore(Double.parseDouble(parts[1]), parts[0]);
      }
      Set<Dialog> seen = new HashSet<>();
      runUntil(() -> {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
          if (dialog.isShowing() && seen.add(dialog)) {
            String kind = dialog instanceof GSKiipNotification ? "banner" : "fullscreen";
            System.out.println(kind + ": " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
          }
        }
        return false;
      }, Long.getLong("kiip.seconds", 25) * 1000);
      player.pause().stop().destroy();
      runUntil(() -> false, 1000);
      System.out.println("connected after destroy: " + GSKiipSupport.isConnected());
    } finally {
      server.stop();
    }
  }

  /**
   * Runs the main looper, in step with the clock, until done says so or the time is up; returns
   * whether done said so.
   */
  public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (done.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }

  private static List<String> values(String name) {
    List<String> values = new ArrayList<>();
    for (String value : System.getProperty(name, "").split(",")) {
      if (!value.isEmpty()) {
        values.add(value);
      }
    }
    return values;
  }

  /** The texts of the view's TextViews, in order. */
  public static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }
}

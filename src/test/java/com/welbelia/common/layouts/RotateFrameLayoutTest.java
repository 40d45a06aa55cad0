/*
 * Checks that a RotateFrameLayout set to orientation 0 maps a screen touch into its child's own
 * coordinates. The layout is laid out 88 wide and 456 tall while the child keeps a 456 by 88
 * frame, and a plain child records the point it receives.
 */
package com.welbelia.common.layouts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotateFrameLayoutTest {

  @Test
  public void touchOnTheRotatedLayoutReachesTheChildAtTheMappedPoint() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout parent = new FrameLayout(activity);
    RotateFrameLayout layout = new RotateFrameLayout(activity);
    // The 0 by 0 parameters don't limit the test, since it measures and lays out the views by hand
    // below.
    parent.addView(layout, new FrameLayout.LayoutParams(0, 0));
    final float[] seen = new float[2];
    View child = new View(activity) {
      @Override
      public boolean onTouchEvent(MotionEvent event) {
        seen[0] = event.getX();
        seen[1] = event.getY();
        // Returning true keeps the down event with the child, and the array holds the point it
        // saw.
        return true;
      }
    };
    layout.addView(child, new FrameLayout.LayoutParams(456, 88));
    layout.setDimensions(456, 88);
    layout.setOrientation(0);
    activity.setContentView(parent);
    int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
    layout.measure(spec, spec);
    layout.layout(0, 0, 88, 456);
    child.layout(0, 0, 456, 88);

    // Turned 90 degrees about (44, 44): the point (60, 10) on screen is (10, 28) in the child.
    long now = SystemClock.uptimeMillis();
    // As offsets from the centre, (60, 10) is (16, -34), which the turn maps to (-34, -16),
    // landing at (10, 28).
    layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 10, 0));
    assertEquals(10f, seen[0], 0.01f);
    assertEquals(28f, seen[1], 0.01f);
  }
}

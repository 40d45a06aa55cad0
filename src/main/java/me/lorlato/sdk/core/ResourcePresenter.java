/*
 * Keeps at most one resource and shows it as a fullscreen dialog over whichever activity is
 * attached. present stores the resource and posts the dialog's creation to the handler, so onShow
 * fires before the dialog appears; the dialog's dismissal clears the resource and fires onDismiss.
 * detach and attach let the dialog be torn down and rebuilt on another activity while the resource
 * is kept, and resume shows it again.
 */
package me.lorlato.sdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.lorlato.api.KPResource;

// Shows one resource at a time full screen over the current activity; a tap or back dismisses it.
public final class ResourcePresenter {

  public interface SessionCallback {
    public void onShow(KPResource resource);

    public void onDismiss(KPResource resource);
  }

  // The resource being presented, or null.
  public static final class Current {
    /**
     * A mutable holder handed out by getCurrent, so callers see the resource change as it is
     * presented and dismissed.
     */
    public KPResource resource;
  }

  private final SessionCallback callback;
  private final Current current = new Current();
  private Activity activity;
  private Handler handler;
  private Dialog dialog;

  public ResourcePresenter(Activity activity, Handler handler, SessionCallback callback) {
    this.callback = callback;
    attach(activity, handler);
  }

  // Returns false when a resource is already presented.
  public boolean present(KPResource resource) {
    if (isPresenting()) {
      return false;
    }
    // The resource is stored before the post, so a second present in the meantime is refused.
    current.resource = resource;
    resume();
    callback.onShow(resource);
    return true;
  }

  public boolean isPresenting() {
    return current.resource != null;
  }

  public Current getCurrent() {
    return current;
  }

  // Takes the dialog down and keeps the resource for resume.
  public void detach() {
    if (dialog != null) {
      // Removing the listener first keeps this dismissal from clearing the resource or firing
      // onDismiss.
      dialog.setOnDismissListener(null);
      dialog.dismiss();
      dialog = null;
    }
  }

  public void attach(Activity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
  }

  // Shows the kept resource again over the attached activity.
  public void resume() {
    // dialog is null both before the first show and after detach, which is when a rebuild is
    // needed.
    if (current.resource != null && dialog == null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          show();
        }
      });
    }
  }

  private void show() {
    final KPResource resource = current.resource;
    // Checked again on the handler's thread, because the resource may be dismissed, or several
    // posted shows may queue, before this runs; only the first then builds a dialog.
    if (resource == null || dialog != null) {
      return;
    }
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setBackgroundColor(Color.rgb(0x20, 0x2A, 0x44));
    ImageView image = new ImageView(activity);
    image.setImageDrawable(resource.image);
    layout.addView(image);
    TextView title = new TextView(activity);
    title.setText(resource.title);
    title.setTextColor(Color.WHITE);
    title.setTextSize(24);
    layout.addView(title);
    TextView message = new TextView(activity);
    message.setText(resource.message);
    message.setTextColor(Color.WHITE);
    layout.addView(message);

    // The dialog is made with the attached activity, so attach must have been given a live one
    // before resume.
    dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(layout);
    layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface d) {
        dialog = null;
        current.resource = null;
        // The captured resource, not current.resource, goes to onDismiss, since current is cleared
        // just before.
        callback.onDismiss(resource);
      }
    });
    dialog.show();
  }
}

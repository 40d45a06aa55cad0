/*
 * Forwards the presenter's show and dismiss events to the manager's view listener.
 */
package me.lorlato.api;

import me.lorlato.sdk.core.ResourcePresenter;

// Tells the manager's view listener when a fullscreen resource shows and goes.
final class PresenterSessionCallback implements ResourcePresenter.SessionCallback {

  private KPManager manager;

  PresenterSessionCallback(KPManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onShow(KPResource resource) {
    // viewListener is read at each event, so a listener set or cleared after construction still
    // takes effect.
    if (manager.viewListener != null) manager.viewListener.onFullscreenDidShow(resource);
  }

  @Override
  public final void onDismiss(KPResource resource) {
    if (manager.viewListener != null) manager.viewListener.onFullscreenDidDismiss(resource);
  }
}

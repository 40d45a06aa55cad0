package me.lorlato.sdk.http;

import java.util.concurrent.Callable;

// Runs the task's request on a pool thread.
final class RequestCallable implements Callable<HttpTask>
{
  private final HttpTask task;

  RequestCallable(HttpTask task)
  {
    this.task = task;
  }

  public final HttpTask call()
  {
    // RequestFuture posts its own task reference, not this returned value.
    return this.task.run();
  }
}

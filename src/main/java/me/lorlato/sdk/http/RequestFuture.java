package me.lorlato.sdk.http;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

// Hands the finished task to HttpTask.resultHandler: message 1 when the call returned, message 3
// when it threw or was cancelled.
final class RequestFuture extends FutureTask<HttpTask>
{
  private final HttpTask task;

  RequestFuture(HttpTask task, Callable<HttpTask> callable)
  {
    super(callable);
    this.task = task;
  }

  @Override
  protected final void done()
  {
    int what = 1;
    try {
      get();
    } catch (InterruptedException e) {
      what = 3;
    } catch (ExecutionException e) {
      what = 3;
    } catch (CancellationException e) {
      what = 3;
    }
    Handler handler = HttpTask.resultHandler;
    // Posted so the result reaches the handler's thread, not the pool thread.
    handler.obtainMessage(what, this.task).sendToTarget();
  }
}

/*
 * Runs one HTTP request per instance on a shared static thread pool. execute checks the status,
 * marks the task RUNNING and submits its RequestFuture, which wraps a RequestCallable for this
 * task. run builds the request through createRequest and executes it with the given HttpClient,
 * keeping either the response or an error. ResultHandler marks the task FINISHED and calls
 * onSuccess or onFailure depending on whether an error was recorded. The getters read the stored
 * response afterwards.
 */
package me.lorlato.sdk.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpTask
{
  /**
   * With ThreadPoolExecutor, threads beyond the 4 core ones start only once these 10 slots are
   * full, up to 128; with the queue full and 128 threads busy, execute is rejected with
   * RejectedExecutionException. Idle extra threads end after one second.
   */
  private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(10);
  private static final ThreadFactory THREAD_FACTORY = new ThreadFactoryImpl();
  private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(4, 128, 1L, TimeUnit.SECONDS, WORK_QUEUE, THREAD_FACTORY);
  private final Map<String, String> params;
  private final HttpClient client;
  private volatile Status status;
  private final FutureTask<HttpTask> future;
  private HttpResponse response;
  private Throwable error;
  private final Callable<HttpTask> callable;
  private HttpRequestBase request;
  private final String url;
  private Object tag;
  private Callback callback;
  /**
   * Created with the no-argument constructor during class initialization, so it binds to the
   * Looper of the thread that first loads HttpTask, and callbacks run there.
   */
  static final ResultHandler resultHandler = new ResultHandler();

  public HttpTask(HttpClient client, String url)
  {
    this.status = Status.PENDING;

    this.client = client;
    // Only spaces are changed, e.g. "a b" becomes "a+b"; parameters are encoded separately in
    // createRequest.
    this.url = url.replace(' ', '+');
    this.params = new HashMap<String, String>();
    this.callable = new RequestCallable(this);
    this.future = new RequestFuture(this, this.callable);
  }

  public final HttpTask addParam(String name, String value)
  {
    this.params.put(name, value);
    return this;
  }

  public final HttpTask execute()
  {
    // A task runs only once: a second execute throws, whether the first run is still going or has
    // finished.
    if (this.status != Status.PENDING) {
      switch (this.status) {
        case RUNNING:
          throw new IllegalStateException("Cannot execute task: the task is already running.");

        case FINISHED:
          throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
      }
    }

    this.status = Status.RUNNING;
    EXECUTOR.execute(this.future);
    return this;
  }

  /**
   * Request failures don't propagate: IllegalStateException and IOException are stored in error,
   * and dropped responses and interrupted or timed-out IO get their own messages. Other runtime
   * exceptions are not caught here.
   */
  final HttpTask run() {
    this.request = createRequest();
    try
    {
      this.response = this.client.execute(this.request);
    }
    catch (IllegalStateException e) {
      this.error = new Throwable("Unable to execute request (bad url?)", e);
    }
    catch (IOException e) {
      if (e instanceof NoHttpResponseException)
        this.error = new Throwable("The request was dropped", e);
      else if (e instanceof InterruptedIOException)
        this.error = new Throwable("The request timed out", e);
      else {
        this.error = e;
      }
    }

    return this;
  }

  /**
   * Subclasses override this to build other request types; the default GET sends the added
   * parameters in the URL's query.
   */
  protected HttpRequestBase createRequest() {
    StringBuilder url = new StringBuilder(this.url);
    for (Map.Entry<String, String> param : this.params.entrySet()) {
      url.append(url.indexOf("?") < 0 ? '?' : '&').append(Uri.encode(param.getKey())).append('=')
          .append(Uri.encode(param.getValue()));
    }
    return new HttpGet(url.toString());
  }

  public final HttpTask setCallback(Callback callback) {
    this.callback = callback;
    return this;
  }

  public final HttpTask setTag(Object obj) {
    this.tag = obj;
    return this;
  }

  public final String getUrl() {
    return this.url;
  }

  // Returns -1 when there is no response.
  public final int getStatusCode() {
    int statusCode = -1;
    try {
      statusCode = this.response.getStatusLine().getStatusCode();
    } catch (NullPointerException e) {
    }
    return statusCode;
  }

  // Returns null when the response body can't be read.
  public final InputStream getContent() {
    InputStream is = null;
    try {
      is = this.response.getEntity().getContent();
    } catch (Exception e) {
    }
    return is;
  }

  public final Object getTag() {
    return this.tag;
  }

  public final Throwable getError() {
    return this.error;
  }

  /**
   * onFailure also covers calls where no response exists, so getStatusCode may return -1 and
   * getContent null there.
   */
  public static interface Callback
  {
    public void onSuccess(HttpTask httpTask);

    public void onFailure(HttpTask httpTask);
  }

  // Reports task results to the callback; message 1 marks a finished task, message 3 a failed one.
  private static final class ResultHandler extends Handler
  {
    /**
     * For message 1, status becomes FINISHED even with no callback set. Message 3 calls onFailure
     * but leaves status RUNNING, so execute still rejects the task. Any other message is ignored.
     */
    public final void handleMessage(Message msg)
    {
      HttpTask httpTask = (HttpTask)msg.obj;

      switch (msg.what) {
        case 1:
          httpTask.status = Status.FINISHED;

          if (httpTask.callback != null) {
            if (httpTask.error != null)
              httpTask.callback.onFailure(httpTask);
            else {
              httpTask.callback.onSuccess(httpTask);
            }

          }

          break;
        case 3:
          if (httpTask.callback != null)
            httpTask.callback.onFailure(httpTask);
      }
    }
  }

  public static enum Status
  {
    PENDING, RUNNING, FINISHED;
  }
}

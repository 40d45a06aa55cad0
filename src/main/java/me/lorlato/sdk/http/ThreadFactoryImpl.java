/*
 * Names each new pool thread "HttpTask #n", with n counting up from 1; the atomic counter keeps
 * names distinct when threads are made at once.
 */
package me.lorlato.sdk.http;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// Names the threads of the HttpTask pool.
final class ThreadFactoryImpl implements ThreadFactory
{
  private final AtomicInteger count = new AtomicInteger(1);

  public final Thread newThread(Runnable runnable)
  {
    return new Thread(runnable, "HttpTask #" + this.count.getAndIncrement());
  }
}

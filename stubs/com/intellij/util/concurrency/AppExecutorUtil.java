// Stand-in for the host platform's shared application thread pool.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutorUtil {
  private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "app-pool");
    t.setDaemon(true);
    return t;
  });

  public static ExecutorService getAppExecutorService() { return POOL; }
}

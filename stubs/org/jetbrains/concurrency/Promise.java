// Stand-in for the host platform's Promise: a result that arrives later.
package org.jetbrains.concurrency;

import java.util.function.Consumer;
import java.util.function.Function;

public interface Promise<T> {
  <R> Promise<R> then(Function<? super T, ? extends R> done);

  <R> Promise<R> thenAsync(Function<? super T, Promise<R>> done);

  Promise<T> onSuccess(Consumer<? super T> handler);

  Promise<T> onError(Consumer<? super Throwable> handler);

  Promise<T> processed(AsyncPromise<? super T> child);

  /** Waits at most timeoutMs; rethrows the error. */
  T blockingGet(long timeoutMs) throws Exception;
}

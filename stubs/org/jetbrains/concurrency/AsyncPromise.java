// Stand-in for the host platform's AsyncPromise: a promise set once, on a CompletableFuture.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> future = new CompletableFuture<>();

  public boolean setResult(T result) { return future.complete(result); }

  public boolean setError(Throwable error) {
    return future.completeExceptionally(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
  }

  /**
   * The platform wraps the message in its own message error type; this stub uses a plain
   * RuntimeException.
   */
  public boolean setError(String message) { return setError(new RuntimeException(message)); }

  public boolean cancel() { return future.cancel(false); }

  public CompletableFuture<T> asCompletableFuture() { return future; }

  @Override
  public <R> Promise<R> then(Function<? super T, ? extends R> done) { return thenAsync(v -> Promises.resolvedPromise(done.apply(v))); }

  @Override
  public <R> Promise<R> thenAsync(Function<? super T, Promise<R>> done) {
    AsyncPromise<R> child = new AsyncPromise<>();
    future.whenComplete((v, e) -> {
      try {
        if (e != null) child.setError(e);
        else done.apply(v).processed(child);
      }
      catch (Throwable t) {
        child.setError(t);
      }
    });
    return child;
  }

  @Override
  public Promise<T> onSuccess(Consumer<? super T> handler) {
    future.thenAccept(handler);
    return this;
  }

  @Override
  public Promise<T> onError(Consumer<? super Throwable> handler) {
    future.exceptionally(e -> {
      handler.accept(e instanceof CompletionException && e.getCause() != null ? e.getCause() : e);
      return null;
    });
    return this;
  }

  @Override
  public Promise<T> processed(AsyncPromise<? super T> child) {
    future.whenComplete((v, e) -> { if (e == null) child.setResult(v); else child.setError(e); });
    return this;
  }

  @Override
  public T blockingGet(long timeoutMs) throws Exception {
    try {
      return future.get(timeoutMs, TimeUnit.MILLISECONDS);
    }
    catch (ExecutionException e) {
      throw e.getCause() instanceof Exception cause ? cause : e;
    }
  }
}

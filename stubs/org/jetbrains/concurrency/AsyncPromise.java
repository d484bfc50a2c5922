// Stand-in for the host platform's AsyncPromise: a promise set once, on a CompletableFuture.
package org.jetbrains.concurrency;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

public class AsyncPromise<T> implements Promise<T> {
  final CompletableFuture<T> future = new CompletableFuture<>();

  public boolean setResult(T result) { return future.complete(result); }

  public boolean setError(Throwable error) { return future.completeExceptionally(error); }

  public boolean setError(String message) { return setError(new RuntimeException(message)); }

  public boolean cancel() { return future.cancel(false); }

  public boolean isCancelled() { return future.isCancelled(); }

  public boolean isDone() { return future.isDone(); }

  public CompletableFuture<T> asCompletableFuture() { return future; }

  static Throwable unwrap(Throwable e) { return e instanceof CompletionException && e.getCause() != null ? e.getCause() : e; }

  @Override
  public <R> Promise<R> then(Function<? super T, ? extends R> done) {
    AsyncPromise<R> child = new AsyncPromise<>();
    future.whenComplete((v, e) -> {
      if (e != null) child.setError(unwrap(e));
      else {
        try {
          child.setResult(done.apply(v));
        }
        catch (Throwable t) {
          child.setError(t);
        }
      }
    });
    return child;
  }

  @Override
  public <R> Promise<R> thenAsync(Function<? super T, Promise<R>> done) {
    AsyncPromise<R> child = new AsyncPromise<>();
    future.whenComplete((v, e) -> {
      if (e != null) child.setError(unwrap(e));
      else {
        try {
          done.apply(v).processed(child);
        }
        catch (Throwable t) {
          child.setError(t);
        }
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
    future.whenComplete((v, e) -> { if (e != null) handler.accept(unwrap(e)); });
    return this;
  }

  @Override
  public Promise<T> processed(AsyncPromise<? super T> child) {
    future.whenComplete((v, e) -> {
      if (e == null) child.setResult(v);
      else if (unwrap(e) instanceof CancellationException) child.cancel();
      else child.setError(unwrap(e));
    });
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

/* Stand-in for the server platform (not part of ix): a future that transforms its delegate's outcome when read. */
package com.appian.dl.core.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class ListenableFutureWithLazyTransform<F, T> implements ListenableFuture<T> {
  protected abstract ListenableFuture<F> delegate();

  protected abstract T transform(F from);

  protected abstract T transformException(ExecutionException e) throws ExecutionException;

  @Override
  public T get() throws InterruptedException, ExecutionException {
    F from;
    try {
      from = delegate().get();
    } catch (ExecutionException e) {
      return transformException(e);
    }
    return transform(from);
  }

  @Override
  public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    F from;
    try {
      from = delegate().get(timeout, unit);
    } catch (ExecutionException e) {
      return transformException(e);
    }
    return transform(from);
  }

  @Override
  public void addListener(Runnable listener, Executor executor) {
    delegate().addListener(listener, executor);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return delegate().cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return delegate().isCancelled();
  }

  @Override
  public boolean isDone() {
    return delegate().isDone();
  }
}

// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): the result of an
// asynchronous call. It completes once, with a result or an exception; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult>
{
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    Task() {}

    synchronized void setResult(TResult value)
    {
        result = value;
        finish();
    }

    synchronized void setException(Exception e)
    {
        exception = e;
        finish();
    }

    private void finish()
    {
        if (complete)
            throw new IllegalStateException("Task is already complete");
        complete = true;
        for (Runnable r : waiting)
            post(r);
        waiting.clear();
    }

    private synchronized void whenComplete(Runnable r)
    {
        if (complete)
            post(r);
        else
            waiting.add(r);
    }

    private static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public synchronized boolean isComplete() { return complete; }

    public synchronized boolean isSuccessful() { return complete && exception == null; }

    public synchronized Exception getException() { return exception; }

    public synchronized TResult getResult()
    {
        if (!complete)
            throw new IllegalStateException("Task is not yet complete");
        if (exception != null)
            throw new RuntimeExecutionException(exception);
        return result;
    }

    public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X
    {
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    /** The activity only scopes the listener's life in the real API; here the listener always runs. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener)
    {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
    {
        whenComplete(() -> { if (isSuccessful()) listener.onSuccess(result); });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener)
    {
        whenComplete(() -> { if (!isSuccessful()) listener.onFailure(exception); });
        return this;
    }

    /** The continuation runs once this task completes; what it returns or throws completes the new task. */
    public <R> Task<R> continueWith(Continuation<TResult, R> continuation)
    {
        Task<R> next = new Task<>();
        whenComplete(() -> {
            try {
                next.setResult(continuation.then(this));
            } catch (Exception e) {
                // A failure rethrown by getResult() stays wrapped in RuntimeExecutionException
                // here; the real Task unwraps it to its cause.
                next.setException(e);
            }
        });
        return next;
    }
}

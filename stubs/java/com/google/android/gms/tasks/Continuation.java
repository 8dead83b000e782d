// Stand-in for Google Play services' Continuation (com.google.android.gms.tasks): work run after a task.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult>
{
    TContinuationResult then(Task<TResult> task) throws Exception;
}

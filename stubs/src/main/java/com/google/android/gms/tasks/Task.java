// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served here): the
// result of an ML Kit detector's process().
package com.google.android.gms.tasks;

/**
 * The outcome of a piece of work, a result or an exception.
 * <p>
 * Unlike Play services, every Task here is already complete when a caller gets it: the ML Kit
 * stand-ins run their detector inside process() on the caller's thread and return
 * Tasks.forResult or Tasks.forException. A listener added to a Task runs at once, on the thread
 * that adds it, before the add method returns (not later on the main thread). So when code such as
 * {@code detector.process(image).addOnSuccessListener(...).addOnFailureListener(...)} returns, the
 * matching listeners have run, in the order they were added.
 */
public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * True when the work ended with a result.
     */
    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * The result; throws a RuntimeException wrapping the failure when there is none.
     */
    public TResult getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /**
     * The failure, or null after success.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Runs the listener now with the result if the work succeeded.
     */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    /**
     * Runs the listener now with the exception if the work failed.
     */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    /**
     * Runs the listener now, whatever the outcome.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}

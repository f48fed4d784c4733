// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks (not served here): makes
// the completed Tasks that the ML Kit stand-ins return.
package com.google.android.gms.tasks;

/**
 * Factories of completed Tasks.
 */
public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}

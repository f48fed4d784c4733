// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (not served
// here).
package com.google.android.gms.tasks;

/**
 * Called with a Task once it has succeeded or failed.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

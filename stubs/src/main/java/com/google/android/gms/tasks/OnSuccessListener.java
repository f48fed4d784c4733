// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener (not served
// here).
package com.google.android.gms.tasks;

/**
 * Called with the result of a successful Task.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

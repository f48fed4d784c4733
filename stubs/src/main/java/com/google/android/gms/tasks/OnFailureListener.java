// Stand-in for Google Play services' com.google.android.gms.tasks.OnFailureListener (not served
// here).
package com.google.android.gms.tasks;

/**
 * Called with the exception of a failed Task.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}

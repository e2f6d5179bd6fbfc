// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (Play services
// are not on this machine).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

// Stand-in for Google Play services' task API (com.google.android.gms.tasks), which works only with
// Google Play services on a device: just what FcmService calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

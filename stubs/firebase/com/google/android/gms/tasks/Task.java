// Stand-in for Google Play services' task API (com.google.android.gms.tasks): a task that is
// already complete, handing its result to each success listener as it is added.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}

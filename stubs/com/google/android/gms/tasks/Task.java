/* Minimal stand-in for Google Play services' Task: a result that is already complete. */
package com.google.android.gms.tasks;

public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}

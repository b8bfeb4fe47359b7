// Stand-in for the Play services Task: a result that comes now or later, handed to the listeners once it is there.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners run on the thread that completes the task or adds the listener, not on the main thread
 * as in Play services, and getResult before completion returns null where Play services throws
 * IllegalStateException.
 */
public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> completeListeners = new ArrayList<>();
    private final List<OnSuccessListener<T>> successListeners = new ArrayList<>();

    public void complete(T value) {
        finish(value, null);
    }

    public void fail(Exception error) {
        finish(null, error);
    }

    private void finish(T value, Exception error) {
        List<OnCompleteListener<T>> onComplete;
        List<OnSuccessListener<T>> onSuccess;
        synchronized (this) {
            complete = true;
            result = value;
            exception = error;
            onComplete = new ArrayList<>(completeListeners);
            onSuccess = new ArrayList<>(successListeners);
            completeListeners.clear();
            successListeners.clear();
        }
        for (OnCompleteListener<T> listener : onComplete) listener.onComplete(this);
        if (error == null) {
            for (OnSuccessListener<T> listener : onSuccess) listener.onSuccess(value);
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                completeListeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (isSuccessful()) listener.onSuccess(result);
        return this;
    }
}

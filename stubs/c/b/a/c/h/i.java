// Stand-in for the Play services Task under the shortened name that the app's code calls: a result that comes
// now or later, handed to the listeners once it is there.
package c.b.a.c.h;

import java.util.ArrayList;
import java.util.List;

public class i<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<d_2<T>> completeListeners = new ArrayList<>();
    private final List<f_2<T>> successListeners = new ArrayList<>();

    public void complete(T value) {
        finish(value, null);
    }

    public void fail(Exception error) {
        finish(null, error);
    }

    private void finish(T value, Exception error) {
        List<d_2<T>> onComplete;
        List<f_2<T>> onSuccess;
        synchronized (this) {
            complete = true;
            result = value;
            exception = error;
            onComplete = new ArrayList<>(completeListeners);
            onSuccess = new ArrayList<>(successListeners);
            completeListeners.clear();
            successListeners.clear();
        }
        for (d_2<T> listener : onComplete) listener.a(this);
        if (error == null) {
            for (f_2<T> listener : onSuccess) listener.b(value);
        }
    }

    public synchronized boolean n() {
        return complete && exception == null;
    }

    public synchronized T j() {
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public synchronized Exception i() {
        return exception;
    }

    public i<T> b(d_2<T> listener) {
        synchronized (this) {
            if (!complete) {
                completeListeners.add(listener);
                return this;
            }
        }
        listener.a(this);
        return this;
    }

    public i<T> e(f_2<T> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (n()) listener.b(result);
        return this;
    }
}

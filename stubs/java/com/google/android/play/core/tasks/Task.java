/* Stand-in for Play asset delivery (not served by any registry here): a result to come. Listeners run on the main looper once it is set. */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private Object result;
    private RuntimeExecutionException error;

    public static Task of(Object result) {
        Task task = new Task();
        task.setResult(result);
        return task;
    }

    public static Task failed(RuntimeExecutionException error) {
        Task task = new Task();
        task.error = error;
        task.setResult(null);
        return task;
    }

    public synchronized void setResult(Object result) {
        this.result = result;
        done = true;
        for (Runnable r : waiting) {
            main.post(r);
        }
        waiting.clear();
    }

    /** The result; a failed task throws its error. */
    public Object getResult() {
        // An unfinished task gives null here; Play's getResult throws IllegalStateException
        // instead.
        if (error != null) {
            throw error;
        }
        return result;
    }

    public Task addOnCompleteListener(OnCompleteListener listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    public Task addOnSuccessListener(OnSuccessListener listener) {
        return whenDone(() -> {
            if (error == null) listener.onSuccess(result);
        });
    }

    private synchronized Task whenDone(Runnable r) {
        if (done) {
            main.post(r);
        } else {
            waiting.add(r);
        }
        return this;
    }
}

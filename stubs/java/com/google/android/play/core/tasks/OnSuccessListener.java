/* Stand-in for Play asset delivery (not served by any registry here): told a task's result. */
package com.google.android.play.core.tasks;

public interface OnSuccessListener {
    /**
     * Object here; Play's listener gets the task's typed result.
     */
    void onSuccess(Object result);
}

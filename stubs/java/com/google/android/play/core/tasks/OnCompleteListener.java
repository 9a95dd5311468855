/* Stand-in for Play asset delivery (not served by any registry here): told when a task ends. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener {
    /**
     * Raw Task here; Play's Task is generic.
     */
    void onComplete(Task task);
}

/* Stand-in for Play asset delivery (not served by any registry here): a task's failure, with Play's AssetPackErrorCode. */
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {

    private final int errorCode;

    /**
     * No cause kept here; Play's wraps the failure as its cause.
     */
    public RuntimeExecutionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

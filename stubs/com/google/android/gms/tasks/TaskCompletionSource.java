// Stand-in for Play services' com.google.android.gms.tasks.TaskCompletionSource: only setResult.
package com.google.android.gms.tasks;

public final class TaskCompletionSource {
    private boolean complete;
    /**
     * Nothing reads this, since there is no getTask here, unlike the real class.
     */
    private Object result;

    /** Completes with the result; a second completion throws, as the real one does. */
    public synchronized void setResult(Object result) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.result = result;
        complete = true;
    }
}

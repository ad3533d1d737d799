// Stand-in for Play services' TaskCompletionSource (tasks.CompletionSource): only setResult.
package tasks;

public final class CompletionSource {
    private boolean complete;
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

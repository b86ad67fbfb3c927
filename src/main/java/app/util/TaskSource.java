package app.util;

/**
 * The task that BcdCodec completes: it ends once, with a result, an error or as cancelled.
 * A failed task whose error nobody reads before it is collected goes to the error handler.
 */
public final class TaskSource<TResult> {

    public interface ErrorHandler {
        void onUnobservedError(TaskSource<?> task, TaskError error);
    }

    private static volatile ErrorHandler errorHandler;

    private boolean completed;
    private TResult result;
    private Exception error;
    private TaskFinalizer finalizer;

    public static ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public static void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public synchronized TResult getResult() {
        return result;
    }

    /** Reading the error marks it as seen, so the error handler does not get it. */
    public synchronized Exception getError() {
        if (finalizer != null) {
            finalizer.detach();
            finalizer = null;
        }
        return error;
    }

    synchronized boolean trySetCancelled() {
        if (completed) {
            return false;
        }
        completed = true;
        return true;
    }

    synchronized boolean trySetResult(TResult value) {
        if (completed) {
            return false;
        }
        completed = true;
        result = value;
        return true;
    }

    synchronized boolean trySetError(Exception e) {
        if (completed) {
            return false;
        }
        completed = true;
        error = e;
        if (errorHandler != null) {
            finalizer = new TaskFinalizer(this);
        }
        return true;
    }
}

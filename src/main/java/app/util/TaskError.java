package app.util;

/**
 * The error of a task that failed and was dropped before anyone read its error. TaskFinalizer
 * hands it to TaskSource's error handler.
 */
public final class TaskError extends RuntimeException {
    public TaskError(Exception cause) {
        super(cause);
    }
}

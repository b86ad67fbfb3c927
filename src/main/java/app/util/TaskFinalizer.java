package app.util;

/*
 * 在被回收时，若仍持有Task对象且已设置错误处理器，则用该Task对象的错误信息创建TaskError
*/
final class TaskFinalizer {
    private TaskSource<?> source;

    public TaskFinalizer(TaskSource<?> source) {
        this.source = source;
    }

    /**
     * This runs at collection. TaskError is built from the task's error only while a task is still
     * attached and an error handler is set, and it is handed to that handler.
     */
    @Override protected final void finalize() throws Throwable {
        try {
            final TaskSource<?> task = this.source;
            if (task != null && TaskSource.getErrorHandler() != null) {
                TaskSource.getErrorHandler().onUnobservedError(task, new TaskError(task.getError()));
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Detaches the task so that this finalizer no longer reads its error.
     * 这个方法可以让该Task对象不再让TaskFinalizer实例获取它的error信息
     */
    public final void detach() {
        // With the reference cleared, finalize no longer reads the task's error.
        source = null;
    }
}

/*
 * Carries a background task's outcome: either a value or the error that replaced it, plus a state
 * Bundle. getResult rethrows a stored error, so callers receive either the value or the original
 * exception.
 */
package de.ixnovo.kaidroid.tasks;

import android.os.Bundle;

import lombok.Lombok;

public class KaiDroidAsyncTaskResult<Result> {
    private final Result result;
    private final Bundle taskState;
    private final Throwable error;

    public KaiDroidAsyncTaskResult() {
        this( null, null, null);
    }

    public KaiDroidAsyncTaskResult(Result result) {
        this(result, null, null);
    }

    public KaiDroidAsyncTaskResult(Result result, Bundle taskState) {
        this(result, taskState, null);
    }

    public KaiDroidAsyncTaskResult(Throwable throwable) {
        this(null, null, throwable);
    }

    /**
     * taskState is never null, because a missing Bundle is replaced by an empty one.
     */
    private KaiDroidAsyncTaskResult(Result result, Bundle taskState, Throwable throwable) {
        this.result = result;
        this.taskState = taskState == null ? new Bundle() : taskState;
        this.error = throwable;
    }

    public Result getResult() {
        // Lombok.sneakyThrow rethrows checked exceptions too, without declaring them.
        if( error != null )
            throw Lombok.sneakyThrow( error );

        return result;
    }

    public Bundle getTaskState() {
        return taskState;
    }
}

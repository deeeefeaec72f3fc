package com.welsavel.sdk.concurrent;

/**
 * A unit of SDK work with completion and error state; tasks order by priority.
 */
public interface SdkTask extends Comparable<SdkTask> {
    void setTaskComplete(boolean taskComplete);

    boolean isTaskComplete();

    void setTaskError(Throwable error);

    Throwable getTaskError();
}

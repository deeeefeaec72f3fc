package com.welsavel.sdk.concurrent;

/**
 * A task with a priority.
 */
public interface SdkTaskPriorityWrapper<T> {
    SdkTaskPriority getTaskPriority();
}

package com.welsavel.sdk.concurrent;

import java.util.Collection;

/**
 * A task that depends on other tasks.
 */
public interface SdkTaskDependent<T> {
    void addTaskDependent(T task);

    Collection<T> getTaskDependents();

    boolean areDependenciesAddressed();
}

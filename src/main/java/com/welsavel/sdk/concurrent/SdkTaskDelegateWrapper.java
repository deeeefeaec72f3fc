package com.welsavel.sdk.concurrent;

/**
 * A task that hands its task logic to a delegate.
 */
public interface SdkTaskDelegateWrapper {
    <T extends SdkTaskDependent<SdkTask> & SdkTaskPriorityWrapper<SdkTask> & SdkTask> T getSdkTaskDelegate();
}

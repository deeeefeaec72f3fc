package com.welsavel.sdk.concurrent;

import android.support.annotation.NonNull;

import com.welsavel.sdk.WelsavelSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Deprecated -- using primary implementations of SdkTask
 *
 * Base-level implementation of the SdkTask interface as a class for internal
 * delegate usage, for example by {@link SdkPriorityFutureTask}.
 */
@Deprecated
public class SdkPriorityTask implements SdkTask, SdkTaskDependent<SdkTask>, SdkTaskPriorityWrapper<SdkTask> {


    /** List of dependencies assigned to this task. */
    private final List<SdkTask> dependents = new ArrayList<>();

    /** true = task complete, false = not complete */
    private final AtomicBoolean complete = new AtomicBoolean(false);

    /** If not null, the error that occurred during the task. */
    private final AtomicReference<Throwable> error = new AtomicReference<>(null);

    /**
     * Compares this task to another {@code SdkTask} using the ordering provided by
     * {@link SdkTaskPriority}.
     *
     * @param thatTask Another {@code SdkTask} to which we are comparing prioritization.
     *
     * @return The result of the comparison.
     */
    @Override
    public int compareTo(@NonNull SdkTask thatTask) {
        // Ordering comes from SdkTaskPriority.compareTasks, using this task's fixed NORMAL
        // priority.
        return SdkTaskPriority.compareTasks(this, thatTask);
    }

    /**
     * Sets whether the {@code SdkTask} has been completed.
     *
     * @param inTaskComplete If the task is complete.
     */
    @Override
    public void setTaskComplete(boolean inTaskComplete) {
        // Held in atomics so a completion or error set on one thread is visible to others.
        complete.set(inTaskComplete);
    }

    /**
     * Gets whether or not the {@code SdkTask} has been completed.
     *
     * @return If the task is complete.
     */
    @Override
    public boolean isTaskComplete() {
        return complete.get();
    }

    /**
     * Sets the error thrown by this {@code SdkTask} if and when it occurs.
     *
     * @param inError The error.
     */
    @Override
    public void setTaskError(Throwable inError) {
        error.set(inError);
    }

    /**
     * Gets the error thrown by this {@code SdkTask}, or NULL if an error did not occur.
     *
     * @return The error.
     */
    @Override
    public Throwable getTaskError() {
        return error.get();
    }

    /**
     * Adds a task as a dependency of this task.
     *
     * @param inTaskToAdd The task to be added as a dependency of the class which implemented this
     *                    interface.
     */
    @Override
    public synchronized void addTaskDependent(SdkTask inTaskToAdd) {
        // The list accepts duplicates and nulls. A null entry makes areDependenciesAddressed throw
        // NullPointerException.
        this.dependents.add(inTaskToAdd);
    }

    /**
     * Retrieves the full list of dependencies of this SdkTask, in the order they were added.
     *
     * @return An unmodifiable view of the dependencies assigned to this task (in the order they were added).
     */
    @Override
    public synchronized Collection<SdkTask> getTaskDependents() {
        // This is a read-only view backed by the live list, so later additions show up in it.
        return Collections.unmodifiableCollection(dependents);
    }

    /**
     * Gets whether or not the dependencies of a task have been addressed.
     *
     * @return TRUE if every dependency returns {@code TRUE} for {@code isTaskComplete()}
     * (also TRUE if there are no dependencies).
     */
    @Override
    public synchronized boolean areDependenciesAddressed() {
        // With no dependents the loop does not run and the result is true. It stops at the first
        // incomplete dependent.
        for (SdkTask dependent : getTaskDependents()) {
            if (!dependent.isTaskComplete()){
                return false;
            }
        }

        return true;
    }

    /**
     * Retrieves the priority of this task.
     *
     * @return The {@code SdkTaskPriority} of this task.
     */
    @Override
    public SdkTaskPriority getTaskPriority() {
        // Always NORMAL. This class has no way to set a different priority.
        return SdkTaskPriority.NORMAL;
    }

    /**
     * Checks to see if an object meets the contract of {@code SdkTask}, {@code SdkTaskDependent},
     * and {@code SdkTaskPriorityWrapper} such that it can be used as a task delegate.
     *
     * @param inTask The object to check.
     *
     * @return True if the assertion passes.
     */
    public static boolean isProperPriorityTaskDelegate(Object inTask) {
        try {

            // The first cast that fails throws ClassCastException, which is logged and returns
            // false. A null input passes all three casts and is rejected by the null checks
            // without logging.
            SdkTaskDependent depTask = (SdkTaskDependent)inTask;
            SdkTask task = (SdkTask)inTask;
            SdkTaskPriorityWrapper pWrapperTask = (SdkTaskPriorityWrapper)inTask;

            return depTask != null
                    && task != null
                    && pWrapperTask != null;

        } catch (ClassCastException e) {
            WelsavelSdk
                    .getLogger()
                    .w("SdkPriorityTask", "Object " + inTask + " is not a proper task delegate.");

            return false;
        }
    }
}

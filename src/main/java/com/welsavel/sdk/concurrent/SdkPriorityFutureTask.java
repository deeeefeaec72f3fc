package com.welsavel.sdk.concurrent;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Deprecated -- using primary implementations of SdkTask
 *
 * A {@link FutureTask} implementing the {@link SdkTask} interface to support prioritization and
 * dependency tracking. All task methods are forwarded to a delegate: the wrapped
 * {@code Callable}/{@code Runnable} if it is a proper task delegate, otherwise a supplied delegate
 * or a new {@link SdkPriorityTask}.
 */
@Deprecated
public class SdkPriorityFutureTask<V> extends FutureTask<V> implements SdkTask, SdkTaskDelegateWrapper,
                                  SdkTaskDependent<SdkTask>, SdkTaskPriorityWrapper<SdkTask>{


    /**
     * The reference to the object that will handle the logic associated with tracking the
     * execution of this task. The object cannot be changed.
     */
    final Object delegate;

    /**
     * Provides a Future interface that wraps the execution of a {@link java.util.concurrent.Callable}
     * object. If the {@code Callable} supplied here is not a proper task delegate, a new
     * {@link SdkPriorityTask} will be used as the delegate.
     *
     * @param callable The {@code Callable} to use for the possible operation.
     */
    public SdkPriorityFutureTask(Callable<V> callable) {
        // FutureTask must be constructed first. The delegate is then chosen from the same
        // callable.
        super(callable);
        // If the callable itself implements SdkTask, SdkTaskDependent and SdkTaskPriorityWrapper,
        // it becomes the delegate and shares its task state. Otherwise a fresh SdkPriorityTask is
        // used, with NORMAL priority and no dependents.
        delegate = checkAndInitSdkTaskDelegate(callable);
    }

    /**
     * Provides a Future interface that wraps the execution of a {@link java.lang.Runnable}
     * object and result. If the {@code Runnable} supplied here is not a proper task delegate, a
     * new {@link SdkPriorityTask} will be used as the delegate.
     *
     * @param runnable The {@code Runnable} to use for the possible operation.
     * @param defaultResults The result to return if the task completes successfully.
     */
    public SdkPriorityFutureTask(final Runnable runnable, final V defaultResults) {
        super(runnable, defaultResults);
        delegate = checkAndInitSdkTaskDelegate(runnable);
    }

    /**
     * Creates the wrapper with a preferred delegate.
     *
     * @param inCallable The {@code Callable} to execute for the task.
     * @param inDelegate The delegate used if {@code inCallable} is not a proper task delegate.
     *
     * @param <T> The SdkTask, SdkTaskDependent, SdkTaskPriorityWrapper delegation implementation.
     */
    public <T extends SdkTaskDependent<SdkTask> & SdkTaskPriorityWrapper<SdkTask> & SdkTask>
        SdkPriorityFutureTask(Callable<V> inCallable, T inDelegate) {

        super(inCallable);
        // Preference order is the callable, then inDelegate, then a new SdkPriorityTask.
        delegate = checkAndInitSdkTaskDelegate(inCallable, inDelegate);
    }

    /**
     * Creates the wrapper with a preferred delegate.
     *
     * @param inRunnable The {@code Runnable} to execute for the task.
     * @param inResult   The result to return upon completion of the task.
     * @param inDelegate The delegate used if {@code inRunnable} is not a proper task delegate.
     *
     * @param <T> The SdkTask, SdkTaskDependent, SdkTaskPriorityWrapper delegation implementation.
     */
    public <T extends SdkTaskDependent<SdkTask> & SdkTaskPriorityWrapper<SdkTask> & SdkTask>
            SdkPriorityFutureTask(Runnable inRunnable, V inResult, T inDelegate) {

        super(inRunnable, inResult);
        delegate = checkAndInitSdkTaskDelegate(inRunnable, inDelegate);

    }

    /**
     * Compares this object with the specified object for order by forwarding to the delegate.
     *
     * @param t the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(@NonNull SdkTask t) {
        //noinspection UnnecessaryLocalVariable
        int c = getSdkTaskDelegate().compareTo(t);

        // Ordering is entirely the delegate's, so two wrappers around delegates of equal priority
        // compare as equal.
        return c;
    }

    /**
     * Gets the SdkTask delegate used in the functional implementations of this class.
     *
     * @param <T> The delegate type.
     *
     * @return The T delegate.
     */
    @Override
    public <T extends SdkTaskDependent<SdkTask> & SdkTaskPriorityWrapper<SdkTask> & SdkTask> T getSdkTaskDelegate() {
        //noinspection unchecked
        return (T)delegate;
    }

    /**
     * Checks the {@link java.lang.Object} that will be used as the {@link #getSdkTaskDelegate()}.
     *
     * @param inTaskOrCallable An instance that may be an
     *                         {@link com.welsavel.sdk.concurrent.SdkTaskPriorityWrapper}, an instance of
     *                         {@link com.welsavel.sdk.concurrent.SdkTaskDependent}, and an instance of
     *                         {@link com.welsavel.sdk.concurrent.SdkTask}.
     *
     * @param <T> The T delegate.
     *
     * @return {@code inTaskOrCallable} if it is a proper task delegate, otherwise a new
     * {@link SdkPriorityTask}.
     */
    protected <T extends SdkTaskDependent<SdkTask> & SdkTaskPriorityWrapper<SdkTask> & SdkTask>
        T checkAndInitSdkTaskDelegate(Object inTaskOrCallable) {

        // The check is done by casting, so any object implementing all three interfaces qualifies,
        // whatever its class.
        if (SdkPriorityTask.isProperPriorityTaskDelegate(inTaskOrCallable)) {
            // noinspection unchecked
            return (T)inTaskOrCallable;

        } else {
            // SdkPriorityTask implements all three interfaces, so this cast to T holds.
            return (T)new SdkPriorityTask();

        }
    }

    /**
     * Checks the {@link java.lang.Object} that will be used as the {@link #getSdkTaskDelegate()}.
     *
     * @param inTaskOrCallable An instance that may be an
     *                         {@link com.welsavel.sdk.concurrent.SdkTaskPriorityWrapper}, an instance of
     *                         {@link com.welsavel.sdk.concurrent.SdkTaskDependent}, and an instance of
     *                         {@link com.welsavel.sdk.concurrent.SdkTask}.
     *
     * @param inDelegate An instance of an object providing priority, dependency tracking, and
     *                   task methods.  If <code>inTaskOrCallable</code> does not qualify, then this
     *                   object will be tested.
     *
     * @param <T> The T delegate.
     *
     * @return The first of {@code inTaskOrCallable} and {@code inDelegate} that is a proper task
     * delegate, otherwise a new {@link SdkPriorityTask}.
     */
    protected <T extends SdkTaskDependent<SdkTask> & SdkTaskPriorityWrapper<SdkTask> & SdkTask>
    T checkAndInitSdkTaskDelegate(Object inTaskOrCallable, T inDelegate) {

        if (SdkPriorityTask.isProperPriorityTaskDelegate(inTaskOrCallable)) {
            // noinspection unchecked
            return (T)inTaskOrCallable;

        } else if (SdkPriorityTask.isProperPriorityTaskDelegate(inDelegate)){
            // A null inDelegate fails the check, because casting null succeeds but the null tests
            // reject it. That case falls through to a new SdkPriorityTask.
            return inDelegate;

        } else {
            return (T)(new SdkPriorityTask());
        }
    }

    /**
     * Sets whether the {@code SdkTask} has been completed.
     *
     * @param inTaskComplete If the task is complete.
     */
    @Override
    public void setTaskComplete(boolean inTaskComplete) {
        // Every state call goes to the delegate. When the wrapped callable is the delegate,
        // changes made through this wrapper are visible on the callable too.
        getSdkTaskDelegate().setTaskComplete(inTaskComplete);
    }

    /**
     * Gets whether or not the {@code SdkTask} has been completed.
     *
     * @return If the task is complete.
     */
    @Override
    public boolean isTaskComplete() {
        return getSdkTaskDelegate().isTaskComplete();
    }

    /**
     * Sets the error thrown by this {@code SdkTask} if and when it occurs.
     *
     * @param inError The error.
     */
    @Override
    public void setTaskError(Throwable inError) {
        getSdkTaskDelegate().setTaskError(inError);
    }

    /**
     * Gets the error thrown by this {@code SdkTask}, or NULL if an error did not occur.
     *
     * @return The error.
     */
    @Override
    public Throwable getTaskError() {
        return getSdkTaskDelegate().getTaskError();
    }

    /**
     * Adds a task as a dependency of this task.
     *
     * @param inTaskToAdd The task to be added as a dependency of the class which implemented this
     *                    interface.
     */
    @Override
    public void addTaskDependent(SdkTask inTaskToAdd) {
        getSdkTaskDelegate().addTaskDependent(inTaskToAdd);
    }

    /**
     * Retrieves the full list of dependencies of this SdkTask.
     *
     * @return The dependencies assigned to this task.
     */
    @Override
    public Collection<SdkTask> getTaskDependents() {
        // Returns whatever collection the delegate returns. For an SdkPriorityTask delegate, that
        // is a read-only view.
        return getSdkTaskDelegate().getTaskDependents();
    }

    /**
     * Gets whether or not the dependencies of a task have been addressed.
     *
     * @return The delegate's answer to {@code areDependenciesAddressed()}.
     */
    @Override
    public boolean areDependenciesAddressed() {
        return getSdkTaskDelegate().areDependenciesAddressed();
    }

    /**
     * Retrieves the priority of this task.
     *
     * @return The {@code SdkTaskPriority} of this task.
     */
    @Override
    public SdkTaskPriority getTaskPriority() {
        return getSdkTaskDelegate().getTaskPriority();
    }
}

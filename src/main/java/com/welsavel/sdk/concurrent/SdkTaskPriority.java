package com.welsavel.sdk.concurrent;

/**
 * Task priorities, lowest first.
 */
public enum SdkTaskPriority {
    LOW, NORMAL, HIGH;

    /**
     * Orders higher priority first (negative when a comes before b); tasks without a priority
     * count as NORMAL.
     */
    public static int compareTasks(SdkTask a, SdkTask b) {
        return priorityOf(b).ordinal() - priorityOf(a).ordinal();
    }

    private static SdkTaskPriority priorityOf(SdkTask task) {
        if (task instanceof SdkTaskPriorityWrapper) {
            SdkTaskPriority priority = ((SdkTaskPriorityWrapper<?>) task).getTaskPriority();
            if (priority != null) {
                return priority;
            }
        }
        return NORMAL;
    }
}

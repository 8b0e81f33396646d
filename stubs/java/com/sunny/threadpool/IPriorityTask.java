// Stand-in for the sunny thread pool's IPriorityTask: a task the pool can merge and cancel.
package com.sunny.threadpool;

public interface IPriorityTask extends Runnable {

    /** Called on a queued task when a task with the same token is put; true means merged. */
    boolean onRepeatPut(IPriorityTask task);

    /** True when no listener is left, so the task can leave the queue. */
    boolean unregisterListener(int taskId);

    String getToken();
}

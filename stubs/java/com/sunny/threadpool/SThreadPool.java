// Stand-in for the sunny thread pool's SThreadPool: a priority pool with categories, cancelling and merging.
package com.sunny.threadpool;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SThreadPool {

    private final ThreadPoolExecutor executor;
    private long order;

    private SThreadPool(int threads, int keepAliveSeconds, final boolean daemon) {
        executor = new ThreadPoolExecutor(threads, threads, keepAliveSeconds, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SThreadPool");
                t.setDaemon(daemon);
                return t;
            }
        });
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Up to maxThreads workers, each ending after keepAliveSeconds idle. The queue is unbounded, so
     * the pool never grows past one size and coreThreads has nothing to set.
     */
    public static SThreadPool newThreadPool(int maxThreads, int coreThreads, int keepAliveSeconds, boolean daemon) {
        return new SThreadPool(maxThreads, Math.max(1, keepAliveSeconds), daemon);
    }

    /** A queued task with the same token takes the new one's listeners instead of a second run. */
    public synchronized void put(String category, IPriorityTask task, TaskPriority priority) {
        String token = task.getToken();
        for (Runnable r : executor.getQueue()) {
            Entry e = (Entry) r;
            if (token != null && token.equals(e.task.getToken()) && e.task.onRepeatPut(task)) {
                return;
            }
        }
        executor.execute(new Entry(category, task, priority.ordinal(), order++));
    }

    public synchronized void cancelQueueByCategory(String category) {
        for (Runnable r : executor.getQueue()) {
            if (((Entry) r).category.equals(category)) {
                executor.remove(r);
            }
        }
    }

    /** Takes the listener registered under taskId off every queued task; a task left with none leaves the queue. */
    public synchronized void cancelQueueByTaskID(int taskId) {
        for (Runnable r : executor.getQueue()) {
            if (((Entry) r).task.unregisterListener(taskId)) {
                executor.remove(r);
            }
        }
    }

    private static class Entry implements Runnable, Comparable<Entry> {
        final String category;
        final IPriorityTask task;
        final int priority;
        final long order;

        Entry(String category, IPriorityTask task, int priority, long order) {
            this.category = category == null ? "" : category;
            this.task = task;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(Entry o) {
            return priority != o.priority ? priority - o.priority : Long.compare(order, o.order);
        }
    }
}

/*
 * Runs Protocol requests on one shared SThreadPool and hands the parsed JSON reply to a Listener.
 * newTask wraps the Protocol and Listener in a Task, queues it under a category and priority, and
 * returns the listener's hash code. Each Task posts the protocol's map and fileParams to
 * protocol.toURL(). It then calls every listener from getListeners with the JSON object, or calls
 * onNetworkError with a flag telling whether the failure was a socket timeout. Queued work can be
 * cancelled by category or by task ID.
 */
package com.jalnolio.common;

import android.os.Handler;

import com.sunny.HttpUtil;
import com.sunny.threadpool.SThreadPool;
import com.sunny.threadpool.TaskPriority;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONObject;

public enum TaskUtil {
    INSTANCE;

    static SThreadPool threadPool = SThreadPool.newThreadPool(10, 5, 2, true);

    /**
     * Defaults to an empty category, TaskPriority.UI_NORM and a timeout of 0, which Task leaves
     * unapplied.
     */
    public static long newTask(Protocol protocol, Listener listener) {
        return newTask("", protocol, listener, TaskPriority.UI_NORM, 0);
    }

    public static long newTask(Protocol protocol, int connectionTimeOutMS, Listener listener) {
        return newTask("", protocol, listener, TaskPriority.UI_NORM, connectionTimeOutMS);
    }

    public static long newTask(Protocol protocol, Listener listener, TaskPriority priority) {
        return newTask("", protocol, listener, priority, 0);
    }

    public static long newTask(String category, Protocol protocol, Listener listener, TaskPriority priority, int connectionTimeOutMS) {
        Task task = new Task(protocol, listener, connectionTimeOutMS);
        threadPool.put(category, task, priority);
        // The returned ID is the listener's int hash code widened to long, not the Task's own
        // flag.
        return listener.hashCode();
    }

    public interface Listener {

        public void onFinish(JSONObject jsonObject);

        public void onNetworkError(boolean isTimeoutException);
    }

    /**
     * Being synchronized static, both cancel methods lock the TaskUtil class, so they never run at
     * the same time.
     */
    public synchronized static void cancelByCategory(String category) {
        threadPool.cancelQueueByCategory(category);
    }

    public synchronized static void cancelByID(int taskID) {
        threadPool.cancelQueueByTaskID(taskID);
    }

    private static class Task extends AbstractPriorityTask<Listener> {

        /**
         * volatile so that run sees the flag set by a cancel() call made from another thread.
         */
        protected volatile boolean hasCanceled = false;
        protected Handler handler;
        HttpUtil.Brake brake = new HttpUtil.Brake();
        Listener       listener;
        Protocol                      protocol;
        int                           timeout;

        private Task(Protocol protocol, Listener listener) {
            super("", listener);
            this.protocol = protocol;
            this.listener = listener;
            flag = String.valueOf(hashCode());
        }

        private Task(Protocol protocol, Listener listener, int connectionTimeOutMS) {
            super("", listener);
            this.protocol = protocol;
            this.listener = listener;
            flag = String.valueOf(hashCode());
            this.timeout = connectionTimeOutMS;
        }

        @Override
        protected synchronized void cancel() {
            hasCanceled = true;
            // brake is the same object that run passes to the request through setBrake, so stop()
            // acts on that request.
            brake.stop();
        }

        @Override
        public void run() {

            try {
                HttpUtil.HttpPostRequest request = HttpUtil.post(protocol.toURL());
                request.setParam(protocol.map);
                request.setFileParam(protocol.fileParams);
                request.setBrake(brake);
                // Only values above 1 are applied, so the 0 from the default overloads leaves the
                // request's timeout unset.
                if (timeout > 1) {
                    request.setTimeout(timeout);
                }
                JSONObject json = request.open().getJSONObject();
                // A cancel that lands during the request suppresses onFinish for every listener.
                if (hasCanceled) {
                    return;
                }
                ArrayList<Listener> loop = getListeners();
                for (Listener l : loop) {
                    l.onFinish(json);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                ArrayList<Listener> loop = getListeners();
                for (Listener l : loop) {
                    l.onNetworkError(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Other failures report onNetworkError(false), and only when the task was not
                // cancelled.
                if (hasCanceled) {
                    return;
                }
                ArrayList<Listener> loop = getListeners();
                for (Listener l : loop) {
                    l.onNetworkError(false);
                }
            }

        }
    }
}

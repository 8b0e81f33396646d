/*
 * Base for pool tasks that carry listeners and are identified by a flag string returned as the
 * token. When the pool reports a repeated put, onRepeatPut merges the newcomer's listeners into
 * this task, and unregisterListener cancels the task once no listener remains.
 */
package com.jalnolio.common;

import android.util.SparseArray;

import com.sunny.threadpool.IPriorityTask;

import java.util.ArrayList;

/**
 * 优先级任务抽象类
 */
public abstract class AbstractPriorityTask<E> implements IPriorityTask {

	protected String flag;
	protected SparseArray<E> listeners = new SparseArray<E>();

	public AbstractPriorityTask(String flag, E listener) {
		this.flag = flag;
		if (listener != null) {
			// The key is this task's own hash code, and a null listener is not stored, so the task
			// can start with no listeners.
			listeners.put(this.hashCode(), listener);
		}
	}

	/**
	 * 取消任务
	 */
	protected abstract void cancel();

	@Override
	public boolean onRepeatPut(IPriorityTask t) {
		if (!(t instanceof AbstractPriorityTask<?>))
			return false;
		@SuppressWarnings("unchecked")
		AbstractPriorityTask<E> newTask = (AbstractPriorityTask<E>) t;
		ArrayList<E> nls = newTask.getListeners();
		if (nls != null) {
			ArrayList<E> ols = getListeners();
			synchronized (listeners) {
				for (E listener : nls) {
					// A listener already held (matched by equals) is skipped, so the same listener
					// is not registered twice.
					if (ols.indexOf(listener) < 0) {
						listeners.put(newTask.hashCode(), listener);
					}
				}
			}
		}
		return true;
	}

	protected ArrayList<E> getListeners() {
		ArrayList<E> result = new ArrayList<E>();
		for (int i = 0, size = listeners.size(); i < size; i++) {
			E temp = listeners.valueAt(i);
			if (temp != null) {
				result.add(temp);
			}
		}
		return result;
	}

	@Override
	public boolean unregisterListener(int taskId) {
		listeners.delete(taskId);
		// Removing the last listener cancels the task; deleting an id that is not present changes
		// nothing, but still cancels if the task was already empty.
		boolean result = listeners.size() < 1;
		if (result) {
			cancel();
		}
		return result;
	}

	@Override
	public String getToken() {
		return flag;
	}

}

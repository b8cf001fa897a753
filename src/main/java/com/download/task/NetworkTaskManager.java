/*
 * Runs NetworkTask jobs on two thread pools. Ordinary tasks wait in waitingTasks and run one at a
 * time from its head on the cached pool, while DownloadFileTask jobs go straight into
 * downloadingTasks and run on a three-thread pool. Each task reports back through onTaskStatus,
 * which drops a finished task, starts the next queued one when the task was queued and not
 * stopped, and posts the result to listeners on the handler's thread. queueLock guards the waiting
 * list and the task-listener list. destroy stops all tasks and shuts both pools down, after which
 * addTask and addDownloadTask do nothing.
 */
package com.download.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.app.cache.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkTaskManager {

	/**
	 * Static and package-visible, so one lock is shared by every instance; it also guards
	 * taskListeners against addTaskListener while the posted notifier iterates it.
	 */
	static final Object queueLock = new Object();

	private static Object listLock = new Object();

	private ExecutorService cachedPool = Executors.newCachedThreadPool();

	/**
	 * At most three downloads run at once; any further ones wait in the executor's own queue, not
	 * in waitingTasks.
	 */
	private ExecutorService downloadPool = Executors.newFixedThreadPool(3);

	protected final List downloadingTasks = Collections.synchronizedList(new ArrayList<DownloadFileTask>());

	/**
	 * The head is the task currently running on cachedPool; it stays in the list until
	 * removeFinishedTask polls it.
	 */
	protected LinkedList waitingTasks = new LinkedList();

	private ServerUrls urlProvider;

	private Handler handler;

	List<ProgressListener> progressListeners;

	List taskListeners;

	private List eventListeners;

	/**
	 * Tasks added without a url get one from urlProvider, looked up by their taskId, when they
	 * start.
	 */
	public NetworkTaskManager(Context context, Handler handler, ServerUrls urlProvider) {
		this(context, handler);
		this.urlProvider = urlProvider;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return false;
		}
		if (activeNetInfo.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true for a connected Wi-Fi or Ethernet network and also for a connected LTE mobile
	 * network; any other connected type, or no active network, gives false.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return false;
		}
		if (activeNetInfo.isConnected()) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				return true;
			}
			if (activeNetInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
				return true;
			}
		} else {
			return false;
		}

		return false;
	}

	/**
	 * Unlike removeFinishedTask, this removes the task from both lists wherever it sits and never
	 * starts another one; the result is always true.
	 */
	private synchronized boolean removeTask(NetworkTask task) {
		synchronized (queueLock) {
			if (waitingTasks != null) waitingTasks.remove(task);
			if (downloadingTasks != null) downloadingTasks.remove(task);
		}
		return true;
	}

	/**
	 * The head is executed but left in the list; before execution a null url is filled from
	 * urlProvider and the sdk_version and driver params are added.
	 */
	public synchronized void startNextTask() {
		// no task list, nothing to start
		if (waitingTasks == null) return;
		synchronized (waitingTasks) {

			NetworkTask task = (NetworkTask) waitingTasks.peek();
			// Nothing starts when the queue is empty or after destroy has shut the pool down or
			// set it to null.
			if (task != null && cachedPool != null && !cachedPool.isShutdown() && !cachedPool.isTerminated()) {
				if (task.url == null && urlProvider != null) {
					task.url = urlProvider.getUrl(task.taskId);
				}
				task.putParam("sdk_version", "260");
				task.putParam("driver", SdkConfig.getInstance().isDriver ? "1" : "0");
				task.setCore(this);
				Logger.verbose("============= PREPARE TO START TASK ============== " + this.waitingTasks.size());
				Logger.verbose(task.toString());
				cachedPool.execute(task);
			} else {
				Logger.debug("task is list is empty");
			}
		}
	}

	/**
	 * The task client notify the manager.
	 * @param state: job state.
	 * @param task: the task.
	 * */
	public void onTaskStatus(final int state, final NetworkTask task) {
		// States -3, -2, -1, 0 and 103 are treated as final, so the task leaves the lists; any
		// other state only notifies listeners.
		switch (task.state) {
		case -2:
		case -1:
		case -3:
		case 0:
		case 103:
			removeFinishedTask(task);
			// stopTask took a stopped task off the queue and, if it was the head, started the next one
			if (task.isContinQueue && !task.isReqStop) {
				startNextTask();
			}
			break;
		default:
			break;
		}

		// Downloads report to progressListeners, every other task to taskListeners; both
		// notifications are posted to the handler, so with no handler, as after destroy, nobody is
		// told.
		if (task instanceof DownloadFileTask) {
			notifyProgressListeners((DownloadFileTask) task);
		} else {
			Handler h = handler;
			if (h != null) {
				final NetworkTask copy = new NetworkTask(task);
				h.post(new Runnable() {
					@Override
					public void run() {
						synchronized (queueLock) {
							for (Iterator it = taskListeners.iterator(); it.hasNext();) {
								ItemCallback taskListener = (ItemCallback) it.next();
								if (taskListener != null) taskListener.onItem(copy.taskId, copy.token, copy.state, copy);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Looks the task up by equals in a snapshot of both lists. If it was the running head of the
	 * queue, the next queued task starts; removeTask then clears it from either list.
	 */
	public synchronized void stopTask(NetworkTask task) {
		List tasks = new ArrayList();
		tasks.addAll(waitingTasks);
		tasks.addAll(downloadingTasks);
		synchronized (listLock) {
			int pos = tasks.indexOf(task);
			if (pos >= 0) {
				NetworkTask del_task = (NetworkTask) tasks.get(pos);
				if (del_task != null) {
					del_task.requestStop();
					if (del_task.isContinQueue && this.removeFinishedTask(del_task)) {
						startNextTask();
					}
					removeTask(del_task);
				}
			}
		}
	}

	/**
	 * Rejects null, a destroyed manager and duplicates: an equal task in either list, or a
	 * still-running task with the same token. isFirst places the task at the front of the queue.
	 */
	public synchronized void addTask(NetworkTask task, boolean isFirst) {
		if (task == null || waitingTasks == null || cachedPool == null) return;
		if (waitingTasks.contains(task) || downloadingTasks.contains(task) || isTaskRunning(task.token)) {
			Logger.error("REPEAT TASK: " + task);
			return;
		}
		synchronized (queueLock) {
			if (isFirst) {
				waitingTasks.addFirst(task);
			} else {
				waitingTasks.addLast(task);
			}
			task.isContinQueue = true;
			Logger.debug("ADD TASK: " + task + " LIST SIZE: " + waitingTasks.size());
			// Example: with two tasks queued, a third makes the size 3 and nothing starts; onto an
			// empty queue the size is 1 and the task starts at once.
			if (waitingTasks.size() == 1) startNextTask();
		}
	}

	public void addProgressListener(ProgressListener progressListener) {
		this.progressListeners.add(progressListener);
	}

	public void addEventListener(Marker eventListener) {
		eventListeners.add(eventListener);
	}

	public void addTaskListener(ItemCallback taskListener) {
		// KeyMapLoader's load thread adds itself while the main thread may be notifying
		synchronized (queueLock) {
			taskListeners.add(taskListener);
		}
	}

	private NetworkTaskManager(Context context, Handler handler) {
		this.handler = handler;
		this.progressListeners = new ArrayList<ProgressListener>();
		this.taskListeners = new ArrayList();
		this.eventListeners = new ArrayList();
	}

	/**
	 * Downloads skip the queue; isContinQueue false keeps onTaskStatus from starting the next
	 * queued task when a download ends.
	 */
	public synchronized boolean addDownloadTask(DownloadFileTask task) {
		if (task == null) return false;
		if (downloadingTasks == null || downloadPool == null || downloadPool.isShutdown()) return false;
		if (downloadingTasks.contains(task) || waitingTasks.contains(task) || isTaskRunning(task.token)) {
			Logger.error("REPEAT DOWNLOAD TASK: " + task);
			return false;
		}
		task.isContinQueue = false;
		task.putParam("sdk_version", "260");
		task.putParam("driver", SdkConfig.getInstance().isDriver ? "1" : "0");
		task.setCore(this);
		downloadingTasks.add(task);
		downloadPool.execute(task);
		return true;
	}

	/**
	 * Only the first task with this token counts. States -2, -1, 0 and 103 mean finished, so a
	 * finished task still in a list does not block a new one with the same token.
	 */
	public boolean isTaskRunning(String token) {
		if (token == null) return false;
		List tasks = new ArrayList();
		tasks.addAll(downloadingTasks);
		tasks.addAll(waitingTasks);

		for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
			NetworkTask task = (NetworkTask) iterator.next();
			if (task.token != null && task.token.equals(token)) {
				if (task.state == -2 || task.state == 103 || task.state == 0 || task.state == -1) return false;
				return true;
			}
		}

		return false;
	}

	/**
	 * Downloads are searched before waiting tasks. ControllerManager looks up the "sendmsg" token
	 * here so that it sends no second report while one is under way.
	 */
	public NetworkTask findTask(String token) {
		if (token == null) return null;
		List tasks = new ArrayList();
		tasks.addAll(downloadingTasks);
		tasks.addAll(waitingTasks);

		for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
			NetworkTask task = (NetworkTask) iterator.next();
			if (task.token != null && task.token.equals(token)) return task;
		}

		return null;
	}

	/**
	 * Tasks are asked to stop before the pools shut down; setting handler to null ends all later
	 * listener notifications.
	 */
	public synchronized void destroy() {
		cancelAll();
		cancelDownloads();

		if (cachedPool != null) {
			cachedPool.shutdown();
			cachedPool = null;
		}
		if (downloadPool != null) {
			downloadPool.shutdown();
			downloadPool = null;
		}

		if (progressListeners != null) progressListeners.clear();
		if (taskListeners != null) taskListeners.clear();
		if (eventListeners != null) eventListeners.clear();

		handler = null;
	}

	public void removeProgressListener(ProgressListener progressListener) {
		progressListeners.remove(progressListener);
	}

	public void removeTaskListener(ItemCallback taskListener) {
		taskListeners.remove(taskListener);
	}

	/**
	 * Iterates a copy, so a listener may remove itself inside onProgress.
	 */
	public void notifyProgressListeners(final DownloadFileTask task) {
		Handler h = handler;
		if (h != null) {
			final NetworkTaskManager manager = this;
			h.post(new Runnable() {
				@Override
				public void run() {
					List<ProgressListener> copy = new ArrayList();
					copy.addAll(manager.progressListeners);

					for (ProgressListener progressListener : copy) {
						if (progressListener != null) {
							int taskId = task.taskId;
							int state = task.state;
							long copySize = task.copySize;
							int percent = task.percent;
							progressListener.onProgress(taskId, state, task);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns true only when the task was the head of waitingTasks, the one holding the serial
	 * slot; stopTask uses this to decide whether to start the next task. Otherwise the task is
	 * removed from wherever it is.
	 */
	public boolean removeFinishedTask(NetworkTask task) {
		synchronized (queueLock) {
			if (waitingTasks != null) {
				NetworkTask peekTask = (NetworkTask) waitingTasks.peek();
				if (peekTask == task) {
					Logger.verbose("remove head");
					waitingTasks.poll();
					return true;
				} else {
					Logger.verbose("remove NO head");
					waitingTasks.remove(task);
				}
			}
			if (downloadingTasks.remove(task)) Logger.verbose("remove from downloadlist");
		}

		return false;
	}

	/**
	 * Every waiting task, including the running head, is asked to stop, then the queue is emptied.
	 */
	public synchronized void cancelAll() {
		if (waitingTasks == null || waitingTasks.size() <= 0) return;

		synchronized (queueLock) {
			List copy = new ArrayList();
			copy.addAll(waitingTasks);
			for (Iterator it = copy.iterator(); it.hasNext();) {
				NetworkTask task = (NetworkTask) it.next();
				task.requestStop();
			}

			if (waitingTasks.size() != 0) waitingTasks.clear();
		}
	}

	/**
	 * Every download is asked to stop and the list is emptied; each element must be a
	 * DownloadFileTask.
	 */
	public void cancelDownloads() {
		if (downloadingTasks == null || downloadingTasks.size() <= 0) return;

		synchronized (waitingTasks) {
			List copy = new ArrayList();
			copy.addAll(downloadingTasks);
			for (Iterator it = copy.iterator(); it.hasNext();) {
				DownloadFileTask task = (DownloadFileTask) it.next();
				task.requestStop();
			}

			if (downloadingTasks.size() != 0) downloadingTasks.clear();
		}
	}
}

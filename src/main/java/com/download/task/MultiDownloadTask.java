/*
 * Downloads one HTTP resource in parallel byte ranges. run() first asks the server for the content
 * length and sizes a local temp file to match. It then splits the range into segmentCount parts
 * and runs each as a DownloadTask on a fixed pool of ten threads. A once-a-second polling loop
 * adds up every segment's downloadedBytes to publish percent, speed and state codes through
 * notifyState, and resubmits failed segments while their retries last. After completion the file's
 * hash is checked against verify and the temp file is renamed to filePath; cleanup then stops
 * segments, shuts the pool and deletes the file unless state reached 103.
 */
package com.download.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.app.cache.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class MultiDownloadTask extends DownloadFileTask {

	private int					segmentCount		= 10;

	private long				blockSize			= 2 * 1024 * 1024;

	private long				usedTime			= 0;

	private long				currentTime;

	private long				currentSize;

	private ExecutorService		threadPool			= null;

	private ArrayList<DownloadTask>	segments			= new ArrayList<DownloadTask>();

	public MultiDownloadTask(int type, String url, String dirName, String filename, long fileSize, String verify) {
		// The type and fileSize arguments are not forwarded: the superclass always receives type 3
		// and size 0, and totalSize is set later from the server's reported length.
		super(3, url, dirName, filename, 0, verify);
	}

	public MultiDownloadTask(final MultiDownloadTask copy) {
		// Only sizes and timing are copied; the copy starts with no thread pool and an empty
		// segment list.
		super(copy);
		blockSize = copy.blockSize;
		currentSize = copy.currentSize;
		usedTime = copy.usedTime;
		currentTime = copy.currentTime;
		this.segmentCount = copy.segmentCount;
	}

	private final Object segmentsLock = new Object();

	/**
	 * A segment is queued only while a live pool exists; a segment already in the list is logged
	 * and skipped so it is not executed twice.
	 */
	private synchronized void addSegment(DownloadTask segment) {
		if (segment != null && segments != null && threadPool != null && threadPool.isShutdown() == false) {
			if (segments.contains(segment)) {
				Logger.verbose("already has tasks: " + segments.size());
			} else {
				segments.add(segment);
				threadPool.execute(segment);
			}
		}
	}

	/**
	 * Returns null on a malformed URL; run() then fails on fileUrl.toString() and its catch-all
	 * sets state -2.
	 */
	private URL parseUrl() {
		URL fileUrl = null;
		try {
			fileUrl = new URL(this.url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			fileUrl = null;
		}
		return fileUrl;
	}

	/**
	 * Deletes the leftover ".temp" files next to the given file.
	 * @param baseFile the finished download file
	 */
	private static void deleteTempFiles(File baseFile) {
		File parentDir = baseFile.getParentFile();
		String downloadFileName = baseFile.getName();
		// Any sibling whose name starts with the final name and ends in ".temp" is removed, e.g.
		// "a.apk" matches "a.apk.3.temp".
		if (parentDir.isDirectory() == false) return;
		File[] files = parentDir.listFiles();
		if (files == null || files.length == 0) return;
		for (File file : files) {
			if (file.getName().startsWith(downloadFileName) && file.getName().endsWith(".temp")) {
				Logger.info("DEL FILE: " + file.getName());
				file.delete();
			}
		}
	}

	private synchronized void cancelSegments() {
		// Iterates a snapshot so stopping tasks cannot disturb the list during the loop; the list
		// is cleared afterwards.
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		tasks.addAll(segments);

		for (DownloadTask downloadTask : tasks) {
			if (downloadTask != null) {
				downloadTask.requestStop();
			}
		}
		segments.clear();
	}

	private synchronized void pauseSegments() {
		// Unlike cancelSegments, the list is kept, so the segments remain until cleanup.
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		tasks.addAll(segments);

		for (DownloadTask downloadTask : tasks) {
			if (downloadTask != null) {
				downloadTask.pause();
			}
		}
	}

	/**
	 * Clean resources and unfinished task.
	 */
	private void cleanup() {
		cancelSegments();
		// terminating the thread pool
		if (threadPool != null) {
			// shutdownNow interrupts running segments, and the wait loop blocks until every worker
			// has exited, so nothing writes to the file once it is deleted below.
			threadPool.shutdownNow();
			try {
				while (!threadPool.awaitTermination(10, TimeUnit.SECONDS)) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			threadPool = null;
		}

		// delete download data, if needed
		String log = "";
		// State 103 is set only after the rename, so a finished download is never deleted here.
		if (file != null && file.exists() && this.state != 103) {

			boolean res = file.delete();
			log += "Delete download file: " + file.getAbsolutePath() + "\ndel res:" + res;
		} else {
			log += "Del file is not existed: " + (file != null ? file.getAbsolutePath() : "null");
		}
		Logger.error(log);
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = super.toBundle();
		if (bundle == null) bundle = new Bundle();

		bundle.putLong("block_size", blockSize);
		bundle.putLong("current_size", currentSize);
		bundle.putLong("used_time", usedTime);
		bundle.putLong("current_time", currentTime);
		// The segment count is stored under the key "single_count".
		bundle.putLong("single_count", segmentCount);
		return bundle;
	}

	@Override
	public void setCore(NetworkTaskManager core) {
		super.setCore(core);
	}

	@Override
	public void requestStop() {
		Logger.error("MultiDownloadTask REQ STOP TASK" + this.token);
		// Clearing isRun first makes run()'s polling loop return on its next check.
		isRun = false;
		pauseSegments();
		super.requestStop();
	}

	@Override
	public void run() {
		Log.e("MuliteDownloadFileTask", "START-MULITE-DOWNLOAD");

		if (isReqStop) {
			Logger.warn("HAS REQ STOP");
			return;
		}
		if (core == null) {
			Log.e("MuliteDownloadFileTask", "WHY Manager is null?");
			state = -2;
			notifyState();
			return;
		}

		isRun = true;

		try {
			state = 100;
			notifyState();

			URL fileUrl = parseUrl();
			Logger.verbose("DOWNLOAD URL:" + fileUrl.toString());
			final long startTime = System.currentTimeMillis();
			try {
				HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				this.url = conn.getURL().toString();
				// getContentLength gives -1 when the length is unknown; that and any connection
				// error lead to state -2 below.
				totalSize = conn.getContentLength();
				conn.disconnect();
			} catch (ProtocolException e) {
				e.printStackTrace();
				totalSize = -1;
			} catch (IOException e) {
				e.printStackTrace();
				totalSize = -1;
			}
			long endTime = System.currentTimeMillis();
			long time = endTime - startTime;
			Logger.verbose("GET FILE LENGTH TIME: " + time + "ms");

			if (totalSize <= 0) {
				state = -2;
				notifyState();
				return;
			}

			// if file is null, prepare it
			if (file == null) {
				file = prepareTempFile();

				if (file == null) {
					state = -2;
					notifyState();
					return;
				}
			}

			// reserve the file at its full length
			RandomAccessFile rf = new RandomAccessFile(file, "rwd");
			try {
				// Pre-sizing the file lets every segment write at its own offset at the same time.
				rf.setLength(totalSize);
			} finally {
				rf.close();
			}

			// With totalSize 1005, blockSize is 100: segment 0 gets 0–99, segment 8 gets 800–899,
			// and the last gets 900–1005, absorbing the remainder.
			this.blockSize = totalSize / 10;
			// create thread pool
			if (threadPool == null) {
				threadPool = Executors.newFixedThreadPool(10);
			}

			for (int i = 0; i < segmentCount; i++) {
				long start = i * blockSize;
				long end = (i + 1) * blockSize - 1;
				if (i == (segmentCount - 1)) {
					end = totalSize;
				}
				DownloadTask newTask = new DownloadTask(i, totalSize, url, file, start, end);
				// Add task to the queue.
				addSegment(newTask);
			}

			state = 101;
			notifyState();

			boolean isComp = false;
			long tmpTime = System.currentTimeMillis();
			int lastPercent = 0;

			// Each pass rebuilds currentSize from scratch. A failed segment has its retryCount
			// decremented and is resubmitted while it stays above zero; otherwise the whole
			// download fails with -2.
			while (isComp == false && isRun) {
				currentSize = 0;
				int compCount = 0;

				Iterator<DownloadTask> iterator = segments.iterator();
				while (iterator.hasNext()) {
					DownloadTask task = iterator.next();
					if (!isRun) return;
					if (task.failed && isRun && task.finished == false && threadPool != null) {
						Logger.error("FOUND FAILED TASK: " + task.segmentIndex);

						task.failed = false;
						task.retryCount--;
						if (task.retryCount > 0) {
							threadPool.execute(task);
						} else {
							state = -2;
							notifyState();
							return;
						}
					} else {
						currentSize += task.downloadedBytes;
						if (task.finished) {
							compCount++;
						}
					}
				}
				copySize = currentSize;
				// For example, 512 of 1024 bytes gives 50.
				this.percent = (int) (100 * currentSize / totalSize);

				if (percent == 100 || compCount == segments.size()) {
					isComp = true;
				}

				currentTime = System.currentTimeMillis();
				// Whole seconds since polling began, with a floor of 1 to avoid dividing by zero;
				// 2,048,000 bytes over 4 s yields 500 KB/s.
				usedTime = (int) ((currentTime - tmpTime) / 1000);
				if (usedTime == 0) usedTime = 1;
				downloadSpeed = (int) (currentSize / usedTime) / 1024;
				Logger.verbose("download percent: " + percent + " speed: " + downloadSpeed + " compCount: " + compCount);
				state = 102;

				// Listeners are notified only when percent has risen.
				if (percent - lastPercent > 0) notifyState();
				lastPercent = percent;

				Thread.sleep(1000);
			}

			if (!isRun) return;

			// hash the downloaded file for verification
			String hash = FileHash.computeHash(file);
			// Verification applies only when verify is longer than three characters; a null or
			// different hash yields state -3 and clears isRun, which skips the rename.
			if (verify != null && verify.length() > 3 && (hash == null || !TextUtils.equals(verify, hash))) {
				state = -3;
				isComp = false;
				Logger.error("DOWNLOAD NO PASS VERIFY: NET->" + verify + " CUR->" + hash);
				notifyState();
				isRun = false;
			}

			if (isComp && isRun) {
				Logger.info("DOWNLOAD PASS VERIFY");

				File newFile = new File(filePath);
				setPermissions(newFile);
				// After the rename, leftover ".temp" files next to the new path are removed.
				file.renameTo(newFile);
				state = 103;
				this.percent = 100;
				notifyState();
				deleteTempFiles(newFile);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			state = -2;
			notifyState();
		} finally {
			// Runs on every exit once past the early checks, including the early returns inside
			// the try.
			cleanup();
		}
	}

}

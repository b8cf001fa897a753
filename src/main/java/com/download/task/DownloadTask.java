/*
 * Fetches one byte range of a file over HTTP and writes it at that range's offset in the target
 * file, so instances with different ranges can write the same file. The constructor fixes the
 * range and its expected length. run() sends a ranged GET, requires a 206 reply, seeks to the
 * start offset and copies to end of stream, and sets finished only when the byte count matches.
 * requestStop() and pause() clear isRun so the copy loop exits, and toBundle exports the range and
 * progress.
 */
package com.download.task;

import android.os.Bundle;

import com.app.cache.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class DownloadTask extends DownloadFileTask {
	protected boolean finished = false;
	protected long downloadedBytes = 0;
	private URL downloadUrl;
	private InputStream inputStream = null;
	private RandomAccessFile outputFile = null;
	private HttpURLConnection connection = null;
	private File targetFile;
	private long startPosition;
	private long endPosition;
	protected int segmentIndex;
	private long targetSize = 0;
	boolean failed = false;
	int retryCount = 3;

	public DownloadTask(int id, long len, String path, File file, long start,
			long end) {
		super(id, path, file.getParent(), file.getName(), len);
		try {
			// A malformed URL is only printed and leaves downloadUrl null, so run() fails inside
			// its catch and sets failed.
			downloadUrl = new URL(path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.targetFile = file;
		this.startPosition = start;
		this.endPosition = end;
		this.segmentIndex = id;
		finished = false;
		// A range whose start equals its end counts as already done, so run() returns without
		// connecting.
		if (startPosition == endPosition) {
			finished = true;
		}

		// When the end equals the total size, the segment is sized as total minus start; otherwise
		// it is sized inclusively as end minus start plus one. For example, start 0 and end 99
		// give 100 bytes, while start 900 with end and total both 1000 give 100.
		if (endPosition == totalSize) {
			targetSize = totalSize - startPosition;
		} else {
			targetSize = endPosition - startPosition + 1;
		}
	}

	@Override
	public final Bundle toBundle() {
		// Overrides any superclass "id" with the segment index; readers must use the key
		// "compelte" exactly as spelled.
		Bundle bundle = super.toBundle();
		if (bundle == null) {
			bundle = new Bundle();
		}

		bundle.putInt("id", segmentIndex);
		bundle.putString("down_url", downloadUrl.toString());
		bundle.putString("file_path", targetFile.getAbsolutePath());
		bundle.putLong("start_position", startPosition);
		bundle.putLong("end_position", endPosition);

		bundle.putLong("download_size", downloadedBytes);
		bundle.putBoolean("compelte", finished);
		bundle.putBoolean("is_run", isRun);
		return bundle;
	}

	public final void pause() {
		// Clears isRun and goes straight to the superclass stop, without the resource closing done
		// by this class's requestStop.
		isRun = false;
		super.requestStop();
	}

	@Override
	public final void requestStop() {
		Logger.error("Single Download TASK REQ STOP: " + segmentIndex);

		// Clearing isRun first makes run()'s loop exit after its current read. Disconnecting and
		// closing can end a blocked read, and each field is nulled so run()'s own cleanup skips
		// it.
		isRun = false;
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				inputStream = null;
			}
			if (outputFile != null) {
				try {
					outputFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputFile = null;
			}
		} catch (Exception e) {

		}

		super.requestStop();
	}

	@Override
	public final void run() {
		try {
			// A stop requested before start wins, and no state is reset.
			if (isReqStop) {
				Logger.warn("HAS REQ STOP");
				return;
			}
			isRun = true;
			failed = false;
			// Progress restarts at zero on each run because the request always begins again at
			// startPosition.
			downloadedBytes = 0;
			if (finished) {
				return;
			}
			connection = (HttpURLConnection) downloadUrl.openConnection();
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");
			// The Range header is inclusive at both ends, which matches the +1 used for
			// targetSize.
			connection.setRequestProperty("Range", "bytes=" + startPosition
					+ "-" + endPosition);
			// a server that ignores Range answers the whole file, which does not belong at this offset
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("Range not served: " + connection.getResponseCode());
			}
			inputStream = connection.getInputStream();
			// "rwd" mode writes file content synchronously to the device. The seek places this
			// segment's bytes at their own offset.
			outputFile = new RandomAccessFile(targetFile, "rwd");
			outputFile.seek(startPosition);
			byte buffer[] = new byte[1024 * 10];
			int offset = 0;
			// read returns -1 at end of stream. Once isRun is cleared, the bytes from the current
			// read are discarded and the loop ends.
			while ((offset = inputStream.read(buffer)) >= 0) {
				if (!isRun) {
					break;
				}
				outputFile.write(buffer, 0, offset);
				downloadedBytes += offset;

			}
			Logger.info("S"+segmentIndex + " DOWNLOAD SIZE: " + downloadedBytes + " target: "
					+ targetSize);
			// A short or stopped transfer leaves finished false without setting failed; only an
			// exception sets failed.
			if (downloadedBytes == targetSize) {
				finished = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}
		try {
			// Runs after both success and failure, and any error while closing is swallowed.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputFile != null) {
				outputFile.close();
				outputFile = null;
			}
		} catch (Exception e) {

		}

	}

}

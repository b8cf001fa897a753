/*
 * Downloads a URL with HTTP GET into a temporary file beside the target, reports progress to the
 * owning NetworkTaskManager, checks the result against an expected hash and renames it to the
 * final path. run drives prepareTempFile, executeRequest, copyStream, the FileHash check and the
 * rename; each stage sets state and calls notifyState, which forwards to the manager only while
 * isRun is set. The task can be rebuilt from the Bundle that toBundle writes, or copied from
 * another task.
 */
package com.download.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.app.cache.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 文件下载任务，下载完成后校验文件
 */
public class DownloadFileTask extends NetworkTask {

	/**
	 * 文件下载临时路径
	 */
	private String tempPath;

	private String dirName;
	/**
	 * 文件下载保存路径
	 */
	public String filePath;

	/**
	 * 文件总大小
	 */
	public long totalSize;

	/**
	 * 下载进度
	 */
	public int percent;

	/**
	 * 已复制大小
	 */
	public long copySize;
	
	/**
	 * 已经下载文件
	 */
	public File file;
	
	/**
	 * 下载网速
	 */
	public int downloadSpeed;
	/**
	 * 文件下载路径
	 * 
	 * @param type
	 * @param url
	 * @param dirName
	 * @param filename
	 * @param fileSize
	 */
	public DownloadFileTask(int type, String url, String dirName,
			String filename, long fileSize) {
		super(type, url);
		this.dirName = dirName;
		
		// Adds a slash only when dirName lacks one: "/d" with "a.bin" and "/d/" with "a.bin" both
		// give "/d/a.bin". dirName must not be null.
		if (dirName.endsWith("/")) {
			this.filePath = dirName + filename;
		} else {
			this.filePath = dirName + "/" + filename;
		}

		// The millisecond suffix keeps the temp files of separate instances apart, e.g.
		// "/d/a.bin.<millis>.temp"; a copy made by the copy constructor shares this path.
		this.tempPath = this.filePath + "." + System.currentTimeMillis() + ".temp";
		this.totalSize = fileSize;
		// 100 is the state before run; run moves it to 101, 102, 103, -2 or -3.
		this.state = 100;
		this.token = this.filePath;
	}
	
	/**
	 * 文件下载路径
	 * @param type
	 * @param url
	 * @param dirName 文件存放路径
	 * @param filename  文件命
	 * @param fileSize  文件总大小
	 * @param verify    校验值
	 */
	public DownloadFileTask(int type, String url, String dirName,
			String filename, long fileSize, String verify) {
		// Same as the first constructor, but also stores verify, which run compares with
		// FileHash.computeHash.
		super(type, url);
		
		this.dirName = dirName;
		this.verify = verify;
		
		if (dirName.endsWith("/")) {
			this.filePath = dirName + filename;
		} else {
			this.filePath = dirName + "/" + filename;
		}

		this.tempPath = this.filePath + "." + System.currentTimeMillis() + ".temp";
		this.totalSize = fileSize;
		this.state = 100;
		this.token = this.filePath;
	}

	/**
	 * Reads back the keys toBundle writes; an empty or missing "file_download_path" leaves file
	 * null, matching the "" toBundle stores when there is no file.
	 */
	public DownloadFileTask(Bundle bundle) {
		super(bundle);

		String file_path = bundle.getString("file_download_path");
		if (!TextUtils.isEmpty(file_path)) {
			this.file = new File(file_path);
		}
		this.dirName = bundle.getString("dir_name");
		this.filePath = bundle.getString("file_path");
		this.tempPath = bundle.getString("temp_path");
		this.totalSize = bundle.getLong("total_size");
		this.percent = bundle.getInt("percent");
		this.copySize = bundle.getLong("copy_size");
		this.downloadSpeed = bundle.getInt("download_speed");
		this.supportBreakPoint = bundle.getBoolean("support_break_point");
	}
	
	/**
	 * file, percent, copySize and supportBreakPoint are not copied, so the copy starts with no
	 * file and zero progress.
	 */
	public DownloadFileTask(DownloadFileTask that) {
		super(that);
		this.dirName = that.dirName;
		this.verify = that.verify;
		this.tempPath = that.tempPath;
		this.filePath = that.filePath;
		this.totalSize = that.totalSize;
		this.downloadSpeed = that.downloadSpeed;
		this.state = 100;
		this.token = that.token;
		
	}
	
	/**
	 * Readable and executable by every user, writable only by the owner; the boolean results are
	 * ignored.
	 */
	public static void setPermissions(File file) {
		file.setReadable(true, false);
		file.setExecutable(true, false);
		file.setWritable(true, true);
	}

	private boolean supportBreakPoint = false;

	/**
	 * Needs a file that already exists, which prepareTempFile provides. A null or missing file
	 * gives null, a null stream returns the file untouched, and otherwise the file is overwritten
	 * from the start.
	 */
	private File copyStream(File file, InputStream inputStream) {
		if (file == null) {
			return null;
		} 
		if (!file.exists()) {
			return null;
		}
		if (inputStream == null) {
			return file;
		}
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int count = 0;
			long lastCopySize = copySize;
			// write file
			while (( count = inputStream.read(buffer) ) != -1 ) {
				outputStream.write(buffer, 0,count);
				copySize += count;
				// update the percent value
				if (totalSize > 0) {
					// Example: 512,000 of 1,024,000 bytes gives p = 50. A notification is sent
					// only when this whole percent rises, so there is one per percent step.
					int p = (int) (((float) copySize/(float) totalSize) * 100f);
					if (p > percent) {
						percent = p;
						Logger.verbose("P: " + percent);
					} else {
						continue;
					}
				} else {
					// Unknown size (totalSize <= 0, e.g. -1 from getContentLength): notifies each
					// time more than 20,480 bytes have arrived since the last notification, with
					// percent held at 0.
					if (copySize - lastCopySize > 20 * 1024) {
						lastCopySize = copySize;
						percent = 0;
					}else {
						continue;
					}
				}
				
				state = 102;
				notifyState();
			}
			return file;
		} catch (Exception objException) {
			objException.printStackTrace();
			if (file != null && file.exists()) {
				file.delete();
			}
			return null;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// inputStream is non-null here, because the null case returned before the try.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 执行HttpRequest
	 * 
	 * @return
	 */
	private InputStream executeRequest() {
		// Returns the body stream only for response code 200; any other code, a malformed URL or
		// an I/O error gives null, which run reports as -2.
		try {
			String url = this.url;
			Logger.debug("DOWNLOAD URL:" + url);
			URL localURL = new URL(url);
			localURL.openConnection();
			// Create an HTTP connection to the URL
			HttpURLConnection httpConn = (HttpURLConnection) localURL
					.openConnection(); 
			httpConn.setConnectTimeout(10000);
			httpConn.setRequestMethod("GET");

			// A size from the caller wins. Otherwise the Content-Length header is used, which is
			// -1 when absent and sends copyStream down its unknown-size branch.
			if (totalSize <= 0) {
				totalSize = httpConn.getContentLength();
			}
			
			int res = httpConn.getResponseCode();
			Logger.debug("DOWNLOAD RES: " + res);
			switch (res) {
			case 200:
				return httpConn.getInputStream();
			default:
				break;
			}
		} catch (MalformedURLException objException) {
			objException.printStackTrace();
			return null;
		} catch (IOException objException) {
			objException.printStackTrace();
			return null;
		} 
		return null;

	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = super.toBundle();
		if (bundle == null) {
			bundle = new Bundle();
		}

		bundle.putString("file_download_path", file != null
				? file.getAbsolutePath()
				: "");
		bundle.putString("dir_name", this.dirName);
		bundle.putString("file_path", this.filePath);
		bundle.putString("temp_path", this.tempPath);
		bundle.putLong("total_size", this.totalSize);
		bundle.putInt("percent", this.percent);
		bundle.putLong("copy_size", this.copySize);
		bundle.putInt("download_speed", this.downloadSpeed);
		bundle.putBoolean("support_break_point", this.supportBreakPoint);
		return bundle;
	}

	@Override
	public String toString() {
		return "DownloadFileTask [dirName=" + dirName + ", filePath=" + filePath + ", tempPath=" + tempPath + ", totalSize=" + totalSize + ", percent=" + percent + ", copySize=" + copySize + "]";
	}

	@Override
	public void run() {

		// A stop requested before start ends the task with no state report.
		if(isReqStop){
			Logger.error("HAS REQ STOP");
			return;
		}
		// isRun must be true before the first notifyState, since notifyState forwards only while
		// it is set.
		this.isRun = true;
		// A file restored from a Bundle is reused; otherwise a fresh temp file is created.
		if (this.file == null) {
			if ((this.file = prepareTempFile()) == null) {
				this.state = -2;
				notifyState();
				return;
			}
		}
		this.state = 101;
		notifyState();
		InputStream inputStream = executeRequest();
		
		if (inputStream == null) {
			this.state = -2;
			notifyState();
			return;
		}
		file = copyStream(this.file, inputStream);
		if (file == null) {
			this.state = -2;
			notifyState();
			isRun = false;
			return;
		}
		// verify the file
		String value= FileHash.computeHash(file);
		
		// The check applies only when both the computed value and verify are longer than 3
		// characters, so a null or short verify accepts the file. On a mismatch the temp file is
		// deleted and state -3 is reported.
		if (value != null && this.verify != null && this.verify.length() > 3 && value.length() > 3
				&& !TextUtils.equals(this.verify, value)) {
			this.state = -3;
			Logger.error("DOWNLOAD NO PASS VERIFY");
			file.delete();
			notifyState();
			isRun = false;
			return;
		} 
		Logger.info("DOWNLOAD PASS VERIFY: " + file.getAbsolutePath());
		
		// file still names the temp path after the rename, because File objects do not change.
		file.renameTo(new File(filePath));
		
		// 103 with percent 100 is the completion report; KeyMapLoader.onProgress reacts to 103 by
		// reading filePath.
		this.state = 103;
		this.percent = 100;
		notifyState();
		this.isRun = false;
	}

	@Override
	protected final void notifyState() {
		if (this.state == -2) {
			if (file != null && file.exists()) {
				file.delete();
			}
			file = null;
		}
		NetworkTaskManager manager = core;
		if (this.isRun && manager != null) {
			manager.onTaskStatus(this.state, this);
		}
	}
	
	/**
	 * Creates a missing directory and sets permissions on it and its parent, then deletes any
	 * existing final file and stale temp before creating an empty temp file. Returns null if the
	 * directory or the file cannot be created.
	 */
	protected final File prepareTempFile() {
		File dirname = new File(this.dirName);
		if (!dirname.exists()) { 
			if (!dirname.mkdirs()) {
				return null; 
			}
			setPermissions(dirname.getParentFile());
			setPermissions(dirname);
		}
		
		File file = new File(this.filePath);
		File temp = new File(this.tempPath);
		if (file.exists()) {
			file.delete();
		}
		if (temp.exists()) {
			temp.delete();
		}
		
		try {
			temp.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		setPermissions(temp);
		
		Logger.info("crate temp download file: " + temp.getName());
		return temp;
	}

	@Override
	public void requestStop() {
		Logger.error("Download TASK REQ STOP");
		if (this.file != null && this.file.exists()) {
			this.file.delete();
		}
		
		super.requestStop();
	}
	
	
}

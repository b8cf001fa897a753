/*
 * Declares one method receiving an untyped result plus a success flag.
 */
package com.download.task;

//连接结果回调
public interface ResultCallback {
	void onResult(Object result, boolean success);
}

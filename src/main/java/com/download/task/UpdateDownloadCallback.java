/*
 * Contract for handing push data to a download task and cancelling its download.
 */
package com.download.task;

public abstract interface UpdateDownloadCallback
{
  /** 取消指定推送数据的下载 */
  public abstract void cancelDownload(PushData pushData);

  /** 设置推送数据 */
  public abstract void setData(PushData pushData);
}

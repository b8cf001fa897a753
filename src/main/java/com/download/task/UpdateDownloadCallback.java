package com.download.task;

public abstract interface UpdateDownloadCallback
{
  /** 分离指定任务的监听器 */
  public abstract void detachListener(PushData pushData);

  /** 设置推送数据 */
  public abstract void setData(PushData pushData);
}

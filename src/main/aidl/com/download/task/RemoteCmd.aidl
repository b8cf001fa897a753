package com.download.task;

import android.os.Bundle;
import com.download.task.CallbackBase;

/** The push service's binder (PushService.ControllerBinder); CommandClient / CmdServiceManager call it. */
interface RemoteCmd {
    Bundle getData(int cmd, in Bundle param);
    Bundle getBundleById(int cmd, long id);
    Bundle[] getDataList(int cmd, in Bundle param);
    Bundle[] getBundles(int cmd);
    void handleBundle(in Bundle msg);
    void registerCallback(CallbackBase callback);
    void unregisterCallback(CallbackBase callback);
    boolean hasPermission(String permission);
}

package com.download.task;

import android.os.Bundle;

/** The client's callback, registered with RemoteCmd.registerCallback; the service broadcasts through it. */
interface CallbackBase {
    String getPackageName();
    void onCallback(in Bundle data);
}

/*
 * Delivers key events through Instrumentation on a private background thread. send lazily starts a
 * HandlerThread and posts an InjectEventTask, either at once or after the delay. When interception
 * is enabled, the task first offers events with device id 65535 to the ControllerManager. It sends
 * a key event synchronously only if that event was not intercepted, and only logs motion events.
 * stop quits the thread, and the next send starts a new one.
 */
package com.app.cache;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

final class InstrumentInjector implements InputInjector {

    private HandlerThread thread;
    private Handler handler;

    private Instrumentation instrumentation = new Instrumentation();
    private ControllerManager hook;

    public InstrumentInjector(ControllerManager hook) {
        this.hook = hook;
    }

    /**
     * Blocks until Instrumentation has delivered the event, so it must not run on the main thread;
     * it always returns 0, and other event types are ignored.
     */
    public final int sendSync(InputEvent event) {
        if (event instanceof KeyEvent) {
            instrumentation.sendKeySync((KeyEvent) event);
        }
        else if (event instanceof MotionEvent) {
            MotionEvent motion = (MotionEvent) event;
            instrumentation.sendPointerSync(motion);
        }
        return 0;
    }

    /**
     * Quitting the looper drops any tasks still queued; clearing handler makes the next send build
     * a new thread.
     */
    @Override
    public final void stop() {
        if (thread != null) {
            thread.quit();
            thread = null;
        }
        handler = null;
    }

    @Override
    public final void setContext(Context context) {

    }

    @Override
    public final void send(InputEvent event, int delay) {
        // Creates the worker lazily; stop first quits any thread left over from before.
        if (handler == null) {
            stop();
            thread = new HandlerThread("insturment-thread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        if (handler != null) {

            if (delay == 0) {
                handler.post(new InjectEventTask(event, false));
            } else {
                handler.postDelayed(new InjectEventTask(event, false), delay);
            }

        }
    }

    final class InjectEventTask implements Runnable {

        private InputEvent event;
        private boolean gtdFlag = false;

        private InstrumentInjector owner = InstrumentInjector.this;

        public InjectEventTask(final InputEvent event, boolean gtd) {
            this.event = event;
        }

        @Override
        public final void run() {
            try {
                if (owner.hook != null && owner.hook.isInterceptEnabled()) {
                    // Only events with device id 65535 are offered; a true result means the hook
                    // consumed the event and nothing is sent.
                    if (event.getDeviceId() == 65535) {
                        boolean ok = owner.hook.interceptEvent(event);
                        if (ok) {
                            return;
                        }
                    }
                }

                if (event instanceof KeyEvent) {
                    Logger.error("SEND GTD LV INPUT EVENT: " + event);
                    int res = owner.sendSync(event);
                    Logger.verbose("SEND EVENT: " + event + "\nRES: " + res);
                }else{
                    Logger.verbose("SEND EVENT: " + event + "\nRES: " + 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

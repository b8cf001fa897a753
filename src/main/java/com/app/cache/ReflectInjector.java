/*
 * Injects input events through InputManager's injectInputEvent, found once by reflection, on a
 * private background thread, and falls back to Instrumentation when injection cannot run. send
 * lazily starts a HandlerThread and posts an InjectEventTask. The task first offers events with
 * device id 65535 to the ControllerManager when interception is enabled, then tries injectEvent,
 * and calls sendSync on a negative result. setContext must run before sending, or inputManager
 * stays null and every event takes the Instrumentation path.
 */
package com.app.cache;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ReflectInjector implements InputInjector {

    /**
     * Null when the lookup failed; every injectEvent call then returns -1 and the task falls back.
     */
    private static final Method injectMethod;

    static {
        injectMethod = findMethod(InputManager.class, "injectInputEvent", new Class[] { InputEvent.class, Integer.TYPE } );
    }

    private HandlerThread thread;
    private Handler handler;

    private Instrumentation instrumentation = new Instrumentation();

    private InputManager inputManager;
    private ControllerManager hook;

    public ReflectInjector(ControllerManager hook) {
        this.hook = hook;
    }

    /**
     * Catches any lookup failure and returns null, so class initialization does not throw here.
     */
    private static Method findMethod(Class cls, String name, Class[] args) {
        try {
            return cls.getMethod(name,  args);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blocks until Instrumentation delivers the event; always returns 0, and other event types are
     * ignored.
     */
    public final int sendSync(InputEvent event) {

        if (event instanceof KeyEvent) {
            KeyEvent key = (KeyEvent) event;
            Logger.verbose("SEND KEY: " + key.getKeyCode());
            instrumentation.sendKeySync(key);
        }
        else if (event instanceof MotionEvent) {
            MotionEvent motion = (MotionEvent) event;
            instrumentation.sendPointerSync(motion);
        }
        return 0;
    }

    /**
     * Quits the looper but keeps the thread reference; clearing handler makes the next send create
     * a new thread.
     */
    @Override
    public final void stop() {
        if (thread != null) {
            thread.quit();
        }
        handler = null;
    }

    @Override
    public final void setContext(Context context) {
        if (context == null) return;
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);

    }

    @Override
    public final void send(InputEvent event, int delay) {
        // Creates the worker lazily, quitting any earlier thread first.
        if (handler == null) {
            stop();
            thread = new HandlerThread("insturment-thread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        if (delay == 0) {
            handler.post(new InjectEventTask(event));
        } else {
            handler.postDelayed(new InjectEventTask(event), delay);
        }
    }

    /**
     * Returns -1 when injection cannot be tried (no InputManager, no method, or the call threw
     * inside), 0 when injectInputEvent returned true, and 1 when it returned false. An
     * IllegalAccessException is not caught here; it reaches the task's catch, so that event gets
     * no fallback send.
     */
    public final int injectEvent(InputEvent ev,  int sync) throws IllegalAccessException {
        if (inputManager == null) return -1;

        if (injectMethod == null) {
            Log.e("InstrumentThread", "NO INJECT METHOD");
            return -1;
        }

        boolean ok;

        // injection mode 2 is always used
        try {
            ok = (Boolean) injectMethod.invoke(inputManager, ev, 2);
        } catch (InvocationTargetException e) {
            return -1;
        }

        if (ok) {
            return 0;
        }
        return 1;
    }

    final class InjectEventTask implements Runnable {

        private InputEvent event;
        private ReflectInjector owner = ReflectInjector.this;

        public InjectEventTask(final InputEvent event) {
            this.event = event;
        }

        @Override
        public final void run() {
            try {
                if (owner.hook != null && owner.hook.isInterceptEnabled()) {
                    // Only events with device id 65535 are offered; a true result means the hook
                    // consumed the event.
                    if (event.getDeviceId() == 65535) {
                        boolean ok = owner.hook.interceptEvent(event);
                        if (ok) {
                            return;
                        }
                    }
                }

                int res = owner.injectEvent(event, 2);
                // Only -1 triggers the fallback: with no InputManager the event goes through
                // Instrumentation, while a result of 1 is only logged.
                if (res < 0) {
                    res = owner.sendSync(event);
                }
                Logger.verbose("SEND EVENT: " + event + "\nRES: " + res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

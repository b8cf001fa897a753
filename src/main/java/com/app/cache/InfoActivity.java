/*
 * Hosts one of four push views, picked by the integer "view" intent extra, and connects a gamepad
 * controller and a service controller to it. onCreate creates the service controller with running
 * and enabled both set false. It builds and starts a ControllerManager when no ready controller
 * exists, then hands both controllers to the view before show(). Key and motion events go first to
 * the controller, then to the view, then to the framework. The static active flag is set in
 * onCreate and cleared 500 ms after onDestroy.
 */
package com.app.cache;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import com.f.a.push.Guide3DInfoView;
import com.f.a.push.GuideInfoView;
import com.f.a.push.GuideView;
import com.f.a.push.MoreGamesView;
import com.f.a.push.ShowInfoView;
import com.download.task.ServiceController;
import com.download.task.ServiceFactory;

public class InfoActivity extends Activity implements ControllerKeyListener,
		TouchFrameListener {

	/**
	 * Static, so other code can read it. It goes true in onCreate and goes false only in the
	 * runnable that onDestroy posts.
	 */
	public static boolean active = false;

	private GuideView viewDelegate;
	protected ServiceController serviceController;
	protected InputHandler controller;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so the delayed reset in onDestroy runs there.
	 */
	private Handler handler = new Handler();

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// The controller sees each event first. When it returns true the event counts as consumed
		// and the framework never gets it.
		if (controller != null && controller.dispatchInputEvent(event)) {
			return true;
		}

		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (controller != null && controller.dispatchInputEvent(event))
			return true;

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Only key-down reaches the view, as the raw BitUpdate. controller_id and charKey are ignored
	 * here.
	 */
	@Override
	public void onControllerKeyDown(int controller_id, int charKey,
			BitUpdate raw) {
		if (viewDelegate != null) {
			viewDelegate.onBitUpdate(raw);
		}
	}

	@Override
	public void onControllerKeyUp(int controller_id, int charKey, BitUpdate raw) {

	}

	@Override
	public void onTouchFrame(int controller_id, ChannelConfig channelConfig) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InfoActivity.active = true;

		// A missing extra gives -1. finish() does not end this method, so setup carries on. Any id
		// outside 0..3 leaves viewDelegate null and reaches the finish() in the else branch below.
		int viewid = getIntent().getIntExtra("view", -1);
		if (viewid < 0) {
			finish();
		}

		serviceController = ServiceFactory.create(this);
		serviceController.setRunning(false);
		serviceController.setEnabled(false);

		// On a new activity instance, controller is always null here, so a new manager is built
		// every time.
		if (controller == null
				|| (controller != null && controller.isReady() != true)) {
			// Keys go to this activity, which is also the state listener. Touch and secondary
			// input are off, and the controller is unlocked, unpaused and visible.
			controller = new ControllerManager(false, false, this);
			controller.setKeyListener(this);
			controller.setStateListener(this);
			controller.setLocked(false);
			controller.setPaused(false);
			controller.setVisible(true);
			controller.setTouchEnabled(false);
			controller.setSecondaryEnabled(false);
			controller.setSticky(false);

			// A failed start is only printed; the controller still goes to the view below.
			try {
				controller.start();
			} catch (ControllerException e) {
				e.printStackTrace();
			}
		}

		// 0 shows MoreGamesView, 1 GuideInfoView, 2 Guide3DInfoView and 3 ShowInfoView.
		switch (viewid) {
		case 0:
			viewDelegate = new MoreGamesView(this);
			break;
		case 1:
			viewDelegate = new GuideInfoView(this);
			break;
		case 2:
			viewDelegate = new Guide3DInfoView(this);
			break;
		case 3:
			viewDelegate = new ShowInfoView(this);
			break;
		}

		if (viewDelegate != null) {
			// The view gets both the controller and the push client before show().
			viewDelegate.onDataReady(controller);
			viewDelegate.onGameKey(serviceController);
			viewDelegate.show();
		} else {
			Log.e("InfoActivity", "cannot find views finish now");
			finish();
		}

	}

	/**
	 * Releases the view, then the controller, then the service controller, and nulls only the
	 * service controller.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (viewDelegate != null)
			viewDelegate.release();

		if (controller != null) {
			controller.release();
		}

		if (serviceController != null) {
			serviceController.release();
			serviceController = null;
		}

		// Records the close time on ControllerManager, where other code can compare it with the
		// current time.
		ControllerManager.lastInfoClosedAt = System.currentTimeMillis();

		if (handler != null) {
			// For example, if destroy happens at t, active stays true until about t+500 ms.
			handler.postDelayed(new Runnable() {
				public final void run() {
					InfoActivity.active = false;
				}
			}, 500);
		}
	}

	/**
	 * The view gets the first chance at key presses that reach this callback.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (viewDelegate != null && viewDelegate.onKeyDown(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Undone step by step in onResume: controller enabled, keep-screen-on set, push client resumed.
		super.onPause();

		if (controller != null) {
			controller.setEnabled(false);
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (serviceController != null) {
			serviceController.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (controller != null) {
			controller.setEnabled(true);
		}

		if (serviceController != null) {
			serviceController.resume();
		}
	}

	/**
	 * Any touch the activity itself receives calls the view's onBackPressed and then still goes to
	 * default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewDelegate != null) {
			viewDelegate.onBackPressed();
		}
		return super.onTouchEvent(event);
	}

}

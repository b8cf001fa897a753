/*
 * Draws a cursor image as an overlay window and moves it with analog stick and d-pad input. Mapped
 * gamepad keys become synthetic touches, key events or cursor closing, all sent through the host.
 * Creation (delayed 100 ms), movement, rotation checks, offset adjustment and removal run as
 * messages and runnables on a private HandlerThread. Input callbacks only set velocityX/velocityY
 * and post MOVE_BY_VELOCITY. When the host's cursorService is active and the overlay is not
 * paused, creating and removing are delegated to that service. LOCK serialises building and
 * tearing down the view.
 */
package com.app.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;


import java.io.File;
import java.util.Arrays;

/**
 * Cursor drawn as an overlay window and moved by messages on its own handler thread, with the
 * message codes of CursorHandler.
 */
class CursorOverlay implements ScreenListener {

	/**
	 * Static, so it serialises view creation and removal across every CursorOverlay instance, not
	 * just this one.
	 */
	protected final static Object LOCK = new Object();

	protected ControllerManager host;

	// mapped values above 255 are cursor actions: 256 click, 257 close cursor, 258 input method picker
	private int[] keyMap = new int[256];
	/**
	 * Read by restoreKeyMap, which copies seven entries back from it while keyboardPickerEnabled
	 * is set.
	 */
	private int[] savedKeyMap = new int[256];

	/**
	 * Gates action 258 in onKey; restoreKeyMap turns it off again.
	 */
	private boolean keyboardPickerEnabled = false;

	/**
	 * When set, each stick event re-arms REMOVE_CURSOR autoModeDelay ahead, and onAutoTick either
	 * arms removal or recreates the view.
	 */
	private boolean autoMode = false;

	protected int cursorResId = 0;
	protected String cursorPath = null;
	protected Bitmap cursorBitmap;

	protected WindowManager windowManager = null;
	protected WindowManager.LayoutParams layoutParams = null;
	protected ImageView cursorView = null;
	/**
	 * True from a mapped click's ACTION_DOWN until the next click action. While it is set, every
	 * cursor move also sends an ACTION_MOVE at the new screen point, which turns a held click into
	 * a drag.
	 */
	protected boolean touchActive = false;

	/**
	 * When set, removal copies the last window position into savedX/savedY so the next view
	 * reappears there.
	 */
	protected boolean keepPosition = false;

	// in cursor thread
	protected Handler cursorHandler = null;

	/**
	 * Added to the window position in getScreenX/getScreenY. setOffset only writes them while both
	 * are still 0.
	 */
	private int offsetX = 0, offsetY = 0;

	/**
	 * Pixels per MOVE_BY_VELOCITY tick at full deflection.
	 */
	protected int moveStep;

	protected float velocityX = 0;

	protected float velocityY = 0;

	/**
	 * Milliseconds between repeated MOVE_BY_VELOCITY messages while the stick is held.
	 */
	protected int repeatDelay;

	protected HandlerThread cursorThread;

	protected boolean destroyed = false;

	/**
	 * Last orientation seen by handleRotation. Starting at 2 means the first check after creation
	 * recentres the view unless the display already reports 2.
	 */
	protected int screenRotation = 2;

	/**
	 * -1 means no saved position. Creation uses the pair only when both values are 0 or more;
	 * otherwise it centres the view.
	 */
	protected int savedX = -1;

	protected int savedY = -1;

	/**
	 * When set, screen coordinates use the view's visible-rect centre plus offsetLeft/offsetTop
	 * instead of offsetX/offsetY.
	 */
	private boolean useVisibleRect = false;

	/**
	 * Window inset and the cursor's visible rect, both filled by adjustOffset. moveByVelocity uses
	 * them to keep the cursor's far edge on screen.
	 */
	int offsetLeft = 0;
	int offsetTop = 0;
	Rect visibleRect = new Rect();

	protected boolean flagUnused = false;

	/**
	 * Refreshed by updateScreenMetrics from the default display and used to centre, clamp and cap
	 * the cursor.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;
	public float screenDensity = 1;

	public CursorOverlay(ControllerManager host) {

		this.host = host;

		Arrays.fill(keyMap, 0);

		// Keys left at 0 are rejected by onKey. Key 102 clicks, 103 sends BACK, and 107 and
		// 108 close the cursor.
		keyMap[KeyEvent.KEYCODE_BUTTON_L1] = 256;
		keyMap[KeyEvent.KEYCODE_BUTTON_R1] = KeyEvent.KEYCODE_BACK;
		keyMap[KeyEvent.KEYCODE_BUTTON_START] = 257;
		keyMap[KeyEvent.KEYCODE_BUTTON_THUMBR] = 257;

		// Read from the host once. setMoveSpeed can later replace it with any positive value.
		this.moveStep = host.getCursorMoveStep();

		// 10 ms between steps, so at full deflection the cursor can move moveStep pixels up to
		// about 100 times a second.
		this.repeatDelay = 10;
	}

	/**
	 * Maps the key to action 257, which onKey handles by calling removeCursor(). Keys outside 0..255
	 * are ignored.
	 */
	public void setClickKey(int key) {
		if (key >= 0 && key < 256) {
			keyMap[key] = 257;
		}
	}

	/**
	 * Timestamp of the newest accepted stick event; older stick and d-pad events are dropped.
	 * onDpadKey compares against it but does not update it.
	 */
	private long lastEventTime = 0;

	/**
	 * Milliseconds without stick input before REMOVE_CURSOR calls removeCursor(), in auto mode only.
	 */
	private long autoModeDelay = 10000;

	// ////////////////////////////////////////////////////////
	// /////////////////// Impl of cursor /////
	// ////////////////////////////////////////////////////////
	private int state = 1;
	/**
	 * Only passed on to host.onCursorStateChanged.
	 */
	protected int speed = 1;

	@Override
	public void setBitmap(Bitmap b) {
		cursorBitmap = b;
	}

	protected int cursorWidth = 64;
	protected int cursorHeight = 64;

	/**
	 * Set on each accepted createCursorView call; another call within 1000 ms of it is dropped.
	 */
	protected long lastCreateTime = 0;

	/**
	 * Starts true and becomes false only when the creation task builds a view. Stick and d-pad
	 * input is ignored while it is true.
	 */
	protected boolean cursorHidden = true;

	public boolean paused = false;

	@Override
	public void createCursor() {

		// Any one image source is enough. In the creation task a resource id wins over a path, and
		// a path over a bitmap.
		if (cursorResId > 0 || cursorPath != null || cursorBitmap != null) {

			createCursorView(cursorResId, cursorPath);
		} else {
			Logger.error("Invalid parameters to create cursor");
		}
	}

	private void handleRotation(CursorOverlay overlay) {

		if (windowManager == null) {
			return;
		}

		if (host.isStopped()) {
			return;
		}

		int targetRotation = windowManager.getDefaultDisplay().getOrientation();

		// Metrics are refreshed on every call, even without a rotation, so
		// screenWidth/screenHeight follow the current display.
		overlay.updateScreenMetrics();

		// After an orientation change the old coordinates may lie off screen, so the view is moved
		// to the centre; for example, 1920x1080 gives 960, 540.
		if (targetRotation != screenRotation) {
			if (layoutParams != null && overlay.cursorView != null) {

				layoutParams.x = (int) (screenWidth / 2.0);
				layoutParams.y = (int) (screenHeight / 2.0);

				updateCursorView(overlay);

			}
			screenRotation = targetRotation;
		}
	}

	private void updateCursorView(CursorOverlay overlay) {
		if (windowManager != null && overlay.cursorView != null
				&& layoutParams != null) {
			windowManager.updateViewLayout(overlay.cursorView, layoutParams);
		}
	}

	/**
	 * Runs on the cursor thread for each MOVE_BY_VELOCITY and tells the caller whether to schedule
	 * another tick. Hitting the left or top edge clamps to 0 but still returns true, so repeats
	 * continue while the stick is held. Passing the right or bottom edge returns false, which
	 * stops repeating until the next input event.
	 */
	private boolean moveByVelocity(CursorOverlay overlay, float vx, float vy) {
		if (layoutParams == null
				|| overlay.cursorView == null
				|| overlay.windowManager == null) {
			if (cursorHandler != null) {
				cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
			}
			return true;
		}

		if (cursorHandler == null) {
			return true;
		}

		boolean oob = false;

		// Components beyond ±0.65 snap to full speed, so a stick pushed most of the way moves as
		// fast as full deflection; smaller values scale linearly.
		if (vx < -.65) {
			vx = -1;
		}
		if (vx > .65) {
			vx = 1;
		}
		if (vy < -.65) {
			vy = -1;
		}
		if (vy > .65) {
			vy = 1;
		}

		// Example: moveStep 20 with vx 0.5 gives mx 10, and vx 0.7 snaps to 1 and gives 20. The
		// cast truncates toward zero, so a component below 1/moveStep moves nothing.
		int mx = (int) (moveStep * vx);
		int my = (int) (moveStep * vy);

		int x = layoutParams.x;
		int y = layoutParams.y;

		int targetX = x + mx;
		int targetY = y + my;

		// The far limit subtracts the visible rect size plus the inset. For example, a 64-px-wide
		// visible cursor with offsetLeft 0 on a 1920-px screen stops at x 1856.
		int right = visibleRect.width() + offsetLeft;
		int bottom = visibleRect.height() + offsetTop;

		if (targetX < 0) {
			targetX = 0;
			cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
		} else if (targetX > (overlay.screenWidth - right)) {
			oob = true;
			// Only a rightward step is clamped. If the cursor already lies past the edge, after a
			// rotation or an absolute set, a leftward step is kept so it can come back.
			if (mx > 0) {
				targetX = overlay.screenWidth - right;
			}
			cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
		}

		if (targetY < 0) {
			targetY = 0;
			cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
		} else if (targetY > (overlay.screenHeight - bottom)) {
			oob = true;
			if (my > 0) {
				targetY = overlay.screenHeight - bottom;
			}
			cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
		}

		layoutParams.x = targetX;
		layoutParams.y = targetY;

		if (windowManager != null && overlay.cursorView != null
				&& layoutParams != null) {
			windowManager.updateViewLayout(overlay.cursorView, layoutParams);
			dispatchTouchMove();
		}

		// screenInfo gets the raw window position, not the offset-adjusted screen point.
		if (host != null && host.screenInfo != null) {
			host.screenInfo.setCurrentX(targetX);
			host.screenInfo.setCurrentY(targetY);
		}

		if (oob) {
			return false;
		}
		return true;
	}

	@Override
	public void setMoveSpeed(int moveStep, int repeatDelay) {
		// Zero or negative arguments leave the current value, so either setting can be changed
		// alone.
		if (moveStep > 0) {
			this.moveStep = moveStep;
		}
		if (repeatDelay > 0) {
			this.repeatDelay = repeatDelay;
		}
	}

	@Override
	public void setCursorPosition(int x, int y, boolean relative) {

		if (cursorHandler == null) {

			return;
		}

		if (layoutParams == null || cursorView == null || windowManager == null) {

			if (cursorHandler != null) {
				cursorHandler.removeMessages(CursorHandler.UPDATE_POSITION);
			}
			return;
		}

		// x, y and the relative flag travel in one UPDATE_POSITION message. Earlier pending ones
		// are dropped so only the latest target applies.
		Message m = cursorHandler.obtainMessage(CursorHandler.UPDATE_POSITION);
		m.arg1 = x;
		m.arg2 = y;
		m.obj = relative;
		cursorHandler.removeMessages(CursorHandler.UPDATE_POSITION);
		cursorHandler.sendMessage(m);
		// Cancels a pending auto-mode removal; onAutoTick arms it again later.
		cursorHandler.removeMessages(CursorHandler.REMOVE_CURSOR);

	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getState() {
		return state;
	}

	/**
	 * Raw window x without offsets, or -1 when no view exists.
	 */
	public final synchronized int getCursorX() {
		if (layoutParams == null || cursorView == null) {
			return -1;
		}
		return layoutParams.x;
	}

	/**
	 * Adds offsetX, or the visible-rect inset, to the window x and returns -1 without a view. A
	 * result past the screen width is capped at width - 3; for example, 1925 on a 1920 screen
	 * gives 1917.
	 */
	public synchronized int getScreenX() {
		if (layoutParams == null || cursorView == null) {
			return -1;
		}
		int x = layoutParams.x + offsetX;
		if (useVisibleRect) {
			cursorView.getLocalVisibleRect(visibleRect);
			x = layoutParams.x + offsetLeft + visibleRect.centerX();
		}
		if (x <= screenWidth) {
			return x;
		} else {
			return screenWidth - 3;
		}
	}

	public final synchronized int getCursorY() {
		if (layoutParams == null || cursorView == null) {
			return -1;
		}
		return layoutParams.y;
	}

	/**
	 * Same rule as getScreenX, applied to the vertical axis.
	 */
	public synchronized int getScreenY() {
		if (layoutParams == null || cursorView == null) {
			return -1;
		}

		int y = layoutParams.y + offsetY;
		if (useVisibleRect) {
			cursorView.getLocalVisibleRect(visibleRect);
			y = layoutParams.y + offsetTop + visibleRect.centerY();
		}
		if (y <= screenHeight) {
			return y;
		} else {
			return screenHeight - 3;
		}
	}

	@Override
	public void moveTo(int x, int y) {
		if (x >= -20 && x <= screenWidth + 20) {
			savedX = x;
		}
		if (y >= -20 && y <= screenHeight + 20) {
			savedY = y;
		}

	}

	protected void createCursorView(final int resId, final String path) {

		if (host == null) {
			return;
		}
		if (host.hostContext == null) {
			return;
		}
		if (!(host.hostContext instanceof Activity)) {
			return;
		}

		final CursorOverlay overlay = this;

		// A call within 1000 ms of the last accepted one is dropped without updating the
		// timestamp.
		if (lastCreateTime > 0
				&& System.currentTimeMillis() - lastCreateTime < 1000) {
			Log.w("CursorServiceImpl", "TOO FREQUENT TO CREATE CURSOR!");
			return;
		}

		this.lastCreateTime = System.currentTimeMillis();

		// With an active service and no pause, the work is delegated and no overlay is built; the
		// timestamp still counts toward the throttle.
		if (!paused && host != null && host.cursorService != null
				&& host.cursorService.isActive()) {

			host.cursorService.showCursor();

			return;
		}

		Context context = host.getContext();

		if (context == null) {
			return;
		}
		if (!(context instanceof Activity)) {
			return;
		}

		// Cleared so that a removal task running afterwards does not pass control to destroy and
		// quit the thread this call is about to reuse.
		destroyed = false;

		if (windowManager == null) {
			windowManager = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
		}

		this.cursorResId = resId;

		this.cursorPath = path;

		Logger.error("CREATE CURSOR");

		// The removal posted by removeCursor() runs before the 100 ms creation task, so an existing view
		// goes first.
		if (isReady()) {
			removeCursor();
		}

		// The thread is created once and reused. destroy quits it and clears cursorHandler, so a
		// later create starts a new one.
		if (cursorThread == null || !cursorThread.isAlive()) {

			cursorThread = new HandlerThread("window-cursor");
			cursorThread.start();

			cursorHandler = new Handler(cursorThread.getLooper()) {
				@Override
				public final void handleMessage(Message msg) {

					if (msg == null) {
						return;
					}

					// Dropping other queued messages of the same kind collapses bursts; for
					// example, many MOVE_BY_VELOCITY messages from rapid stick events become one
					// step.
					removeMessages(msg.what);

					// Until a view exists every message is discarded, including UPDATE_POSITION
					// and ADJUST_OFFSET.
					if (cursorView == null) {
						return;
					}

					if (msg.what == CursorHandler.MOVE_BY_VELOCITY) {
						// A zero velocity ends the repeat loop. onStickMotion or onDpadKey sends a
						// new message when input resumes.
						if (velocityX != 0 || velocityY != 0) {

							boolean needRepeat = moveByVelocity(
									CursorOverlay.this, velocityX, velocityY);

							if (needRepeat) {

								sendEmptyMessageDelayed(CursorHandler.MOVE_BY_VELOCITY, repeatDelay);

							}
						}

						return;
					}

					if (msg.what == CursorHandler.UPDATE_ORIENTATION) {

						handleRotation(CursorOverlay.this);
						return;
					}

					if (msg.what == CursorHandler.REMOVE_CURSOR) {
						removeCursor();
						return;
					}

					if (msg.what == CursorHandler.ADJUST_OFFSET) {

						if (host != null) {
							adjustOffset(host.getContext());
						}
						return;
					}

					if (msg.what == CursorHandler.UPDATE_POSITION) {
						setPosition(CursorOverlay.this, msg.arg1, msg.arg2,
								(Boolean) msg.obj);
						return;
					}

				}
			};
		}

		cursorHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				Logger.debug("REAL CREATE CURSOR");

				if (windowManager == null) {
					return;
				}

				synchronized (LOCK) {

					if (host == null || host.getContext() == null) {
						return;
					}

					// A view left from an earlier creation is removed first, so one overlay holds
					// at most one cursor window.
					if (cursorView != null) {
						try {

							if (windowManager != null) {
								windowManager.removeView(cursorView);
								cursorView = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					cursorView = new ImageView(host.getContext());

					// File and bitmap cursors are sized to cursorWidth x cursorHeight; resource
					// images wrap their content.
					boolean fixedSize = false;

					if (cursorResId > 0) {
						cursorView.setImageResource(cursorResId);
					} else if (cursorPath != null) {
						File file = new File(cursorPath);
						// A missing file aborts creation and leaves cursorView null, so isReady
						// stays false.
						if (!file.exists()) {
							cursorView = null;
							return;
						}

						cursorView.setImageBitmap(loadScaledBitmap(file,
								cursorWidth, cursorHeight));
						fixedSize = true;
					} else if (cursorBitmap != null) {
						cursorView.setImageBitmap(cursorBitmap);
						fixedSize = true;
					}

					cursorView.setScaleType(ImageView.ScaleType.FIT_XY);
					layoutParams = new WindowManager.LayoutParams();
					layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
					// The window takes neither focus nor touches, so input still reaches the app
					// below. NO_LIMITS lets it be placed past the screen edges.
					layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

					layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

					updateScreenMetrics();

					// Example: savedX 300 and savedY 200 place the view there, while savedX -1
					// centres it. handleRotation below may still recentre it.
					if (savedX >= 0 && savedY >= 0) {
						layoutParams.x = savedX;
						layoutParams.y = savedY;
					} else {
						layoutParams.x = (int) (screenWidth / 2.0);
						layoutParams.y = (int) (screenHeight / 2.0);
					}

					if (fixedSize) {
						layoutParams.width = cursorWidth;
						layoutParams.height = cursorHeight;
					} else {
						layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
						layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					}
					layoutParams.format = PixelFormat.RGBA_8888;

					cursorHidden = false;

					// If addView throws, cursorView is set null so isReady reports false, while
					// cursorHidden stays false.
					try {
						windowManager.addView(cursorView, layoutParams);
					} catch (Exception e) {
						e.printStackTrace();
						cursorView = null;
					}

					handleRotation(overlay);

					if (cursorHandler != null) {
						// Offset adjustment reads the view's visible rect, so it is queued 500 ms
						// after the view is added rather than run at once.
						cursorHandler.sendEmptyMessageDelayed(CursorHandler.ADJUST_OFFSET, 500);
					}

					if (host != null && !host.isStopped()) {
						host.onCursorStateChanged(isReady(), speed);
					}
				}
			}
		}, 100);
	}

	/**
	 * Reads only the bounds first, then decodes with inSampleSize set to the smaller of the
	 * rounded height and width ratios. Example: a 256x192 file for a 64x64 target gives ratios 4
	 * and 3, so inSampleSize 3. A file no larger than the target on both sides decodes at full
	 * size.
	 */
	public static Bitmap loadScaledBitmap(File file, int dstWidth, int dstHeight) {

		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		final int srcHeight = options.outHeight;
		final int srcWidth = options.outWidth;
		int inSampleSize = 1;

		if (srcHeight > dstHeight || srcWidth > dstWidth) {

			final int heightRatio = Math.round((float) srcHeight
					/ (float) dstHeight);
			final int widthRatio = Math.round((float) srcWidth
					/ (float) dstWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		options.inSampleSize = inSampleSize;

		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	@Override
	public boolean isReady() {

		if (windowManager == null) {
			return false;
		}

		synchronized (windowManager) {
			if (cursorView != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	// Removes the cursor view from the window on the cursor thread.
	@Override
	public void removeCursor() {
		Logger.error("PREPARE CLOSE CURSOR");

		if (host == null) {
			return;
		}

		if (host.getContext() == null) {
			return;
		}

		// In delegated mode the cursor is only hidden through the service, and the local overlay,
		// key map and thread are left as they are.
		if (!paused && host != null && host.cursorService != null
				&& host.cursorService.isActive()) {

			host.cursorService.hideCursor();

			return;
		}

		if (windowManager == null) {
			windowManager = (WindowManager) host.getContext().getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
		}

		// With no view there is nothing to remove, so neither the state callback nor the deferred
		// destroy runs.
		if (cursorView == null) {
			Logger.error("CURSOR is null");
			cursorView = null;
			return;
		}

		restoreKeyMap();

		touchActive = false;
		cursorHidden = true;

		if (cursorHandler != null) {
			cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
			cursorHandler.removeMessages(CursorHandler.REMOVE_CURSOR);
		}

		if (cursorHandler != null) {
			// The removeView runs on the cursor thread after any queued work, under LOCK, so it
			// cannot overlap the creation task.
			cursorHandler.post(new Runnable() {

				@Override
				public final void run() {
					synchronized (LOCK) {
						if (windowManager != null && cursorView != null) {
							Logger.debug("REMOVE CURSOR");
							try {
								windowManager.removeView(cursorView);
							} catch (Exception e) {
								// ignored
							}
							Logger.debug("CURSOR SET TO NULL");
							cursorView = null;
							cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
							cursorHandler.removeMessages(CursorHandler.REMOVE_CURSOR);
						}

						if (layoutParams != null && keepPosition) {
							savedX = layoutParams.x;
							savedY = layoutParams.y;
						}

						if (host != null && !host.isStopped()) {
							host.onCursorStateChanged(isReady(), speed);
						}
					}

					// After removal, a pending destroy or a stopped host posts destroy to the
					// host. That destroy can now quit the thread because no view remains.
					if (host != null && (destroyed || host.isStopped())) {
						host.post(new Runnable() {

							@Override
							public final void run() {
								destroy();
							}
						});
					}
				}
			});
		}
	}

	@Override
	public boolean hasImage() {
		return cursorResId > 0 || cursorPath != null || cursorBitmap != null;
	}

	@Override
	public void loadDefaultImage() {
		int resId = 0;

		if (host != null && host.getContext() != null) {
			resId = host.getContext().getResources()
					.getIdentifier("nibiru_arrow", "drawable", host.getContext().getPackageName());
		}

		if (resId > 0) {
			cursorResId = resId;
		}
	}

	/**
	 * Also copies density and pixel size into the host's screenInfo when one exists.
	 */
	public void updateScreenMetrics() {

		if (host == null || windowManager == null) {
			return;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		screenDensity = metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		if (host == null || host.screenInfo == null) {
			return;
		}

		host.screenInfo.setDensity(screenDensity);
		host.screenInfo.setMaxH(screenHeight);
		host.screenInfo.setMaxW(screenWidth);
	}

	/**
	 * Quits the thread only if no view remains. Otherwise the removal posted by removeCursor() later posts
	 * destroy again.
	 */
	public final void destroy() {
		destroyed = true;
		removeCursor();
		synchronized (LOCK) {

			if (cursorThread != null) {
				if (!isReady()) {
					Logger.error("CURSOR THREAD IS QUIT");
					cursorThread.quit();
					cursorThread = null;
					cursorHandler = null;
				}
			}

		}

		// A later bitmap cursor needs setBitmap again. The bitmap is recycled only once its view is
		// gone; the removal posted by removeCursor() calls destroy again.
		if (cursorBitmap != null && !isReady()) {
			cursorBitmap.recycle();
			cursorBitmap = null;
		}

		restoreKeyMap();
	}

	@Override
	public void onStickMotion(ChannelConfig e) {
		if (e == null) {
			return;
		}

		if (cursorView == null) {
			return;
		}

		if (cursorHandler == null) {
			return;
		}

		if (cursorHidden) {
			return;
		}

		long ts = e.getTimestamp();

		// Out-of-order events are dropped by timestamp, while equal timestamps still pass.
		if (ts < lastEventTime) {
			return;
		}

		lastEventTime = ts;

		if (state == 0) {

			velocityX = e.getAxis(0);

			velocityY = e.getAxis(1);

		} else if (state == 1) {

			velocityX = e.getAxis(2);

			velocityY = e.getAxis(3);

		} else {
			// not support
			return;
		}

		// A small dead zone around 0 stops drift; for example, a reading of 0.03 becomes 0.
		if (velocityX < .05 && velocityX > -.05) {
			velocityX = 0;
		}

		if (velocityY <= .05 && velocityY >= -.05) {
			velocityY = 0;
		}

		// Restarts the move loop at once with the new velocity instead of waiting for the pending
		// repeat.
		cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
		cursorHandler.sendEmptyMessage(CursorHandler.MOVE_BY_VELOCITY);

		// Any stick input cancels the pending removal. In auto mode a new one is armed
		// autoModeDelay, 10 s by default, ahead.
		cursorHandler.removeMessages(CursorHandler.REMOVE_CURSOR);

		if (autoMode) {
			cursorHandler.sendEmptyMessageDelayed(CursorHandler.REMOVE_CURSOR, autoModeDelay);
		}

	}

	@Override
	public void setPaused(boolean paused) {

		// When true, create and removeCursor skip the cursor service and act locally.
		this.paused = paused;

	}

	/**
	 * While a click is held, each cursor move sends ACTION_MOVE at the offset-adjusted screen
	 * point.
	 */
	protected final void dispatchTouchMove() {
		if (touchActive) {
			host.sendInputEvent(ChannelConfig.obtainMotionEvent(getScreenX(),
					getScreenY(), MotionEvent.ACTION_MOVE, 0), 0);
		}
	}

	@Override
	public boolean onKey(BitUpdate e) {
		final int keyCode = e.getKeyCode();

		if (keyCode < 0 || keyCode >= 256) {
			return false;
		}

		int trans = 0;

		final int wait_ms = 0;

		// Values 256 to 258 are cursor actions. Any other positive value is a key code to send,
		// and 0 means unmapped.
		trans = keyMap[keyCode];

		if (trans <= 0) {
			Logger.error("TRANS <= 0");
			return false;
		}
		if (trans == 256) {
			Logger.verbose("MOUSE CLICK X: " + getScreenX() + ", "
					+ getScreenY());

			// The key's action is used as the motion action, so a key press and release become a
			// touch down and up at the cursor.
			MotionEvent event = ChannelConfig.obtainMotionEvent(getScreenX(),
					getScreenY(), e.getAction(), wait_ms);

			if (event == null) {
				touchActive = false;
				return false;
			}

			// touchActive is set on down and cleared on up or on any other action.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				touchActive = true;
			} else {
				touchActive = false;
			}

			if (host != null) {
				host.sendInputEvent(event, wait_ms);
				return true;
			}

			return false;
		}

		if (trans == 257) {

			// Closing happens on key down only, but both down and up are consumed.
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				removeCursor();
			}

			return true;
		}

		// If the picker is disabled, 258 falls through to the last branch and is sent as a key
		// event with code 258.
		if (trans == 258 && keyboardPickerEnabled) {

			if (host == null) {
				return false;
			}

			Context context = host.getContext();

			if (context == null) {
				return false;
			} else {
				if (e.getAction() == KeyEvent.ACTION_DOWN) {

					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showInputMethodPicker();
				}
			}

			return true;
		}

		// Example: R1 is forwarded as BACK with the same action. It returns true even when there
		// is no host to send to.
		if (trans > 0) {
			KeyEvent event = BitUpdate.obtainKeyEvent(e.getAction(), trans);
			if (host != null) {
				host.sendInputEvent(event, wait_ms);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves the cursor with the d-pad only in state 2. A press sets one axis to ±1 and keeps the
	 * other, so two held directions move diagonally. Any key-up stops both axes, and the move loop
	 * then ends.
	 */
	public final boolean onDpadKey(BitUpdate e) {
		if (e == null || cursorView == null || cursorHandler == null) {
			return false;
		}

		if (cursorHidden) {
			return false;
		}

		long ts = e.getTime();
		if (ts < lastEventTime) {
			return false;
		}

		if (e.isGamepadKey()) {
			if (getState() != 2) {
				// not support
				return false;
			}

			if (e.getAction() == KeyEvent.ACTION_UP) {
				velocityX = 0;
				velocityY = 0;
			} else if (e.getAction() == KeyEvent.ACTION_DOWN) {
				if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
					velocityX = -1;
				} else if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
					velocityX = 1;
				} else if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
					velocityY = -1;
				} else if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
					velocityY = 1;
				} else {
					// do not support
					return false;
				}

			}

			cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
			cursorHandler.sendEmptyMessage(CursorHandler.MOVE_BY_VELOCITY);

			cursorHandler.removeMessages(CursorHandler.REMOVE_CURSOR);

			return true;
		} else {
			return false;
		}

	}

	/**
	 * Copies seven d-pad and button entries back from savedKeyMap and turns the picker off. Calls
	 * made while the picker is already off do nothing.
	 */
	public void restoreKeyMap() {

		if (!keyboardPickerEnabled) {
			return;
		}

		keyboardPickerEnabled = false;

		keyMap[KeyEvent.KEYCODE_DPAD_LEFT] = savedKeyMap[KeyEvent.KEYCODE_DPAD_LEFT];
		keyMap[KeyEvent.KEYCODE_DPAD_RIGHT] = savedKeyMap[KeyEvent.KEYCODE_DPAD_RIGHT];
		keyMap[KeyEvent.KEYCODE_DPAD_UP] = savedKeyMap[KeyEvent.KEYCODE_DPAD_UP];
		keyMap[KeyEvent.KEYCODE_DPAD_DOWN] = savedKeyMap[KeyEvent.KEYCODE_DPAD_DOWN];
		keyMap[KeyEvent.KEYCODE_BUTTON_B] = savedKeyMap[KeyEvent.KEYCODE_BUTTON_B];
		keyMap[KeyEvent.KEYCODE_BUTTON_X] = savedKeyMap[KeyEvent.KEYCODE_BUTTON_X];
		keyMap[KeyEvent.KEYCODE_BUTTON_SELECT] = savedKeyMap[KeyEvent.KEYCODE_BUTTON_SELECT];
	}

	public boolean isAutoMode() {
		return autoMode;
	}

	/**
	 * When a view exists, it arms REMOVE_CURSOR unless one is pending. Otherwise it recreates the view,
	 * subject to the 1 s limit.
	 */
	final void onAutoTick() {

		if (!autoMode) {
			return;
		}
		if (isReady()) {
			if (!cursorHandler.hasMessages(CursorHandler.REMOVE_CURSOR)) {
				cursorHandler.sendEmptyMessageDelayed(CursorHandler.REMOVE_CURSOR, autoModeDelay);
			}
			return;
		}
		createCursorView(cursorResId, cursorPath);
	}

	/**
	 * The first non-zero offset wins: once either offsetX or offsetY is non-zero, later calls are
	 * ignored, and a call with (0, 0) leaves both at 0.
	 */
	public void setOffset(int x, int y) {

		Logger.error("SET Offset X, Y: " + x
				+ ", " + y);

		if (offsetX != 0) {
			return;
		}

		if (offsetY != 0) {
			return;
		}

		this.offsetX = x;
		this.offsetY = y;
	}

	public final boolean adjustOffset(Context context) {

		if (context != null && context instanceof Activity) {

			Activity activity = (Activity) context;

			Logger.error("auto just run");

			if (cursorView != null) {
				cursorView.getLocalVisibleRect(visibleRect);
			}

			// A fullscreen activity leaves all offsets unchanged and still returns true.
			if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
				Logger.error("auto adjust pos failed: "
						+ (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN));
				return true;
			} else if (PlatformUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT
					&& (activity.getWindow().getDecorView().getSystemUiVisibility() & 0x00001706) == 5894) {

				// On this branch the visible-frame inset is reset to 0, and offsetX/offsetY change
				// only if they were already 0.
				setOffset(0, 0);
				offsetLeft = 0;
				offsetTop = 0;
				return true;
			} else {

				View decoreView = activity.getWindow().getDecorView();

				Rect r = new Rect();

				decoreView.getWindowVisibleDisplayFrame(r);

				Logger.error("auto adjust pos: "
						+ +r.left + ", " + r.top);

				// The visible display frame origin becomes the inset. For example, a frame
				// starting at (0, 48) gives offsetTop 48, and offsetY 48 if no offset was set yet.
				setOffset(r.left, r.top);

				offsetLeft = r.left;
				offsetTop = r.top;

				return true;
			}

		} else {
			Logger.error("auto adjust pos failed since context is null or not a activity");
			return false;
		}
	}

	public final int getMoveStep() {
		return moveStep;
	}

	public final int getRepeatDelay() {
		return repeatDelay;
	}

	/**
	 * Applies an UPDATE_POSITION message on the cursor thread. Relative mode adds to the current
	 * window position; for example, (10, -5) from (100, 100) gives (110, 95). Unlike stick
	 * movement, the result is not clamped to the screen.
	 */
	private static void setPosition(CursorOverlay cursorOverlay, int x, int y,
			boolean isInc) {
		if (cursorOverlay.cursorHandler == null) {
			return;
		}

		if (cursorOverlay.layoutParams == null
				|| cursorOverlay.cursorView == null
				|| cursorOverlay.windowManager == null) {
			if (cursorOverlay.cursorHandler != null) {
				cursorOverlay.cursorHandler.removeMessages(CursorHandler.UPDATE_POSITION);
			}
			return;
		}

		int cx = cursorOverlay.layoutParams.x;
		int cy = cursorOverlay.layoutParams.y;
		if (isInc) {
			x = x + cx;
			y = y + cy;
		}
		cursorOverlay.layoutParams.x = x;
		cursorOverlay.layoutParams.y = y;
		if (cursorOverlay.windowManager != null
				&& cursorOverlay.cursorView != null
				&& cursorOverlay.layoutParams != null) {
			cursorOverlay.windowManager.updateViewLayout(
					cursorOverlay.cursorView, cursorOverlay.layoutParams);
			cursorOverlay.dispatchTouchMove();
		}
		if (cursorOverlay.host != null && cursorOverlay.host.screenInfo != null) {
			cursorOverlay.host.screenInfo.setCurrentX(x);
			cursorOverlay.host.screenInfo.setCurrentY(y);
		}
		return;
	}
}

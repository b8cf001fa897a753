/*
 * Shows one text in two centred boxes, one in each half of the screen. The activity finishes
 * itself after a delay through a handler message. When a positive closeKey extra is given, that
 * key, or back, closes it early with result 101. This works both through dispatchKeyEvent and
 * through a controller key listener. A GamepadController from InstanceCache is bound in onCreate,
 * enabled while resumed, disabled on pause and released on destroy; it sees every key and motion
 * event first.
 */
package com.app.cache;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ExitHintActivity extends Activity {
	private TextView leftText;
	private TextView rightText;
	private float marginRatio = 0.005f;
	private Handler handler;
	private GamepadController controller;
	int closeKeyCode = -1;
	public ExitHintActivity() {
		// The no-argument Handler binds to the looper of the thread constructing the activity.
		// Message 0 is the timed auto-finish, and removing it afterwards drops any duplicate still
		// queued.
		handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 0)
					(ExitHintActivity.this).finish();
				this.removeMessages(msg.what);
			}
		};
	}

	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// The controller gets each motion event first and consumes it when it reports it handled.
		if (controller!=null && controller.dispatchInputEvent(event)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (controller!=null && controller.dispatchInputEvent(event)) {
			return true;
		}	
		// Nothing is handled here unless a positive "closeKey" extra was given, so without it the
		// back key goes on to the default handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == closeKeyCode) && event.getAction() == KeyEvent.ACTION_DOWN && closeKeyCode > 0) {
			Log.w("app", "nibiru kill app");
			handler.removeMessages(0);
			// Closing by key removes the pending auto-finish and finishes with result 101, whereas
			// the timed finish sets no result.
			setResult(101);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		cp.gravity = Gravity.CENTER_VERTICAL;
		content.setLayoutParams(cp);
		
		RelativeLayout sub = new RelativeLayout(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		sub.setLayoutParams(p);
		leftText = new TextView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The same params object is also given to rightText, so both texts share this margin and
		// centring.
		params.setMargins(0, 200, 0, 0);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		leftText.setLayoutParams(params);
		leftText.setTextColor(Color.WHITE);
		leftText.setTextSize(14F);
		leftText.setBackgroundColor(Color.BLACK);
		leftText.setPadding(15, 10, 15, 10);
		sub.addView(leftText);
		content.addView(sub);
		
		sub = new RelativeLayout(this);
		sub.setLayoutParams(p);
		rightText = new TextView(this);
		rightText.setLayoutParams(params);
		rightText.setTextColor(Color.WHITE);
		rightText.setBackgroundColor(Color.BLACK);
		rightText.setTextSize(14F);
		rightText.setPadding(15, 10, 15, 10);
		sub.addView(rightText);
		content.addView(sub);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Both halves share the same layout params object.
		LinearLayout.LayoutParams lpl = (LinearLayout.LayoutParams) sub.getLayoutParams();
		LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) sub.getLayoutParams();
		
		// The margin in pixels is xdpi times density times 0.005, rounded. With xdpi 320 and
		// density 2 that is 3.2, plus 0.5, truncated to 3.
		lpl.leftMargin = ((int)(dm.xdpi * dm.density * marginRatio + 0.5f));
		lpr.rightMargin = ((int)(dm.xdpi * dm.density * marginRatio + 0.5f));
		setContentView(content);
		
		Intent intent = getIntent();
		int resId = intent.getIntExtra("textResId", -1);
		String text = intent.getStringExtra("textStr");
		long delay = intent.getLongExtra("delay", 1500);
		closeKeyCode = intent.getIntExtra("closeKey", -1);
		// A positive string resource id wins over textStr. With neither, both views stay empty.
		if(resId > 0) {
			leftText.setText(resId);
			rightText.setText(resId);
		} else if(text != null) {
			leftText.setText(text);
			rightText.setText(text);
		}
		
		
		// The delay has a floor of 1500 ms: 800 becomes 1500, and 3000 stays 3000.
		if(delay < 1500) {
			delay = 1500;
		}
		
		
			controller = InstanceCache.getInstance(this);
			controller.setMouseShown(true);
			controller.setTouchEnabled(false);
			controller.setPaused(false); 
			// A controller key-down matching closeKey closes the screen the same way
			// dispatchKeyEvent does.
			controller.setKeyListener(new ControllerKeyListener() {
				
				@Override
				public void onControllerKeyUp(int button, int keyCode,BitUpdate event) {
				}
				
				@Override
				public void onControllerKeyDown(int button, int keyCode,BitUpdate event) {
					if (keyCode == closeKeyCode) {
						Log.w("app", "nibiru kill app");
						handler.removeMessages(0);
						setResult(101);
						finish();
					}
				}
			});
			// A failed bind is only logged; the hint still shows and still finishes on its timer.
			try {
				controller.bindService(this);
			} catch (ControllerException e) {
				e.printStackTrace();
			}
	
		
		
		handler.sendEmptyMessageDelayed(0, delay);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (controller!=null) {
			controller.release();
			controller = null;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (controller!=null) {
			controller.setEnabled(false);
		}
		// Keep-screen-on is set only between onResume and onPause, the same span in which the
		// controller is enabled.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (controller!=null) {
			controller.setEnabled(true);
			controller.isMouseShown();
		}
	}

}

/*
 * Shows a pushed picture centred over a dimmed backdrop, then finishes the host activity on the
 * first key, back press or controller update. The constructor reads push_id from the activity's
 * intent. show decodes the file named by push_path and builds the view, or finishes at once if
 * nothing decodes. onGameKey stores the controller that confirm later calls setOption on, and the
 * dismissed flag limits setOption and finish to one call each. release clears the bitmap from the
 * view before recycling it.
 */
package com.f.a.push;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.app.cache.BitUpdate;
import com.app.cache.GamepadController;
import com.download.task.ServiceController;

/**
 * The push picture screen: dims the screen and shows the PNG named by the push_path extra. A
 * confirm key does what the push client offers for message push_id; back, a tap or any other
 * key closes it.
 */
public final class ShowInfoView implements GuideView
{
	private Activity activity;
	private Bitmap pushBitmap;
	private ImageView imageView;
	private ServiceController pushClient;
	private int pushId;
	private int source;
	private boolean dismissed;

	public ShowInfoView(Activity activity)
	{
		this.activity = activity;
		// Stays -1 when the intent has no push_id; confirm passes the value to setOption
		// unchanged.
		this.pushId = activity.getIntent().getIntExtra("push_id", -1);
		this.source = activity.getIntent().getIntExtra("source", 0);
	}

	@Override
	public final void show() {
		String path = this.activity.getIntent().getStringExtra("push_path");
		// A missing extra skips decoding, and decodeFile returns null for a file it cannot read as
		// an image; both cases take the early exit below.
		this.pushBitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (this.pushBitmap == null) {
			Log.e("ShowInfoView", "push bitmap is null finish now: " + path);
			close();
			return;
		}
		RelativeLayout rootView = new RelativeLayout(this.activity);
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Semi-transparent black in ARGB form, so the centred image sits on a dimmed background.
		rootView.setBackgroundColor(Color.parseColor("#AF000000"));
		this.imageView = new ImageView(this.activity);
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		this.imageView.setLayoutParams(imageViewParams);
		this.imageView.setImageBitmap(this.pushBitmap);
		rootView.addView(this.imageView);
		this.activity.setContentView(rootView);
	}

	private void close() {
		// Several key events can arrive before the activity is gone; the flag keeps finish from
		// running more than once.
		if (this.activity != null && !this.dismissed) {
			this.dismissed = true;
			this.activity.finish();
		}
	}

	private void confirm() {
		// Without a controller from onGameKey the option is never set, but the screen still
		// closes.
		if (this.pushClient != null && !this.dismissed) {
			this.pushClient.setOption(this.pushId, true);
		}
		close();
	}

	@Override
	public final void onDataReady(GamepadController controller) {
	}

	@Override
	public final void onGameKey(ServiceController controller) {
		this.pushClient = controller;
	}

	@Override
	public final boolean onKeyDown(KeyEvent event) {
		int code = event.getKeyCode();
		// Centre, Enter and gamepad A confirm; every other key, direction keys included,
		// dismisses.
		if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
				|| code == KeyEvent.KEYCODE_BUTTON_A) {
			confirm();
		} else {
			close();
		}
		return false;
	}

	@Override
	public final boolean onBitUpdate(BitUpdate update) {
		// On this path only gamepad A confirms; Enter and centre close the screen like any other
		// key.
		if (update.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
			confirm();
		} else {
			close();
		}
		return false;
	}

	@Override
	public final boolean onBackPressed() {
		close();
		return false;
	}

	@Override
	public final void release() {
		if (this.pushBitmap != null) {
			if (this.imageView != null) {
				// The view is cleared first so it never draws a recycled bitmap.
				this.imageView.setImageBitmap(null);
			}
			this.pushBitmap.recycle();
			this.pushBitmap = null;
		}
	}
}

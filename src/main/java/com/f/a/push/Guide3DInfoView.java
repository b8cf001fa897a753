/*
 * Shows a bundled guide image twice, side by side, over a translucent dark backdrop, and finishes
 * the host activity on the first tap, key press, bit update or back press. show() loads the bitmap
 * and builds the views. The dismissed flag is shared by all four input handlers, so finish() runs
 * at most once through them. release() detaches the bitmap from both image views and recycles it;
 * a second call does nothing because it clears guideBitmap.
 */
package com.f.a.push;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.cache.PlatformUtil;
import com.app.cache.BitUpdate;
import com.app.cache.GamepadController;
import com.download.task.ServiceController;

import java.io.IOException;
import java.io.InputStream;

public final class Guide3DInfoView implements View.OnClickListener, GuideView {
	/**
	 * Set by the first input handler that finishes the activity, so later input is ignored.
	 */
	private boolean dismissed = false;
	private Activity activity;
	private ImageView leftView = null;
	private ImageView rightView = null;
	/**
	 * Shared by both image views; it is owned here and recycled in release().
	 */
	private Bitmap guideBitmap = null;

	public Guide3DInfoView(Activity activity) {
		new Handler();
		this.activity = activity;
	}

	private static Bitmap loadGuideBitmap(Context context, String key) {
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			int lang = PlatformUtil.getLanguage(context, true);
			// Builds the asset name from the key and the language value. With key "k" and
			// getLanguage returning 1, this opens "k_zh.png"; any other value gives "k_en.png".
			String file = new StringBuilder(String.valueOf(key)).append(lang == 1 ? "_zh.png" : "_en.png").toString();
			in = context.getAssets().open(file);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	@Override
	public final void show() {
		RelativeLayout rootView = new RelativeLayout(activity);
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootView.setBackgroundColor(Color.parseColor("#AF000000"));
		LinearLayout linearLayout = new LinearLayout(activity);
		RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		linearLayout.setLayoutParams(linearParams);
		guideBitmap = loadGuideBitmap(activity, "nibiru_guide");
		// Without an image nothing is attached and the activity closes; both image views stay
		// null, which release() allows for.
		if (guideBitmap == null) {
			Log.e("Guide3DInfoView", "guide bitmap is null finish now");
			activity.finish();
			return;
		}
		leftView = new ImageView(activity);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		// Equal weights on zero-width children split the row into two halves of the same width.
		leftParams.weight = 1.0f;
		leftView.setImageBitmap(guideBitmap);
		leftView.setLayoutParams(leftParams);
		// The 3-pixel inner paddings on each half leave a 6-pixel gap between the two copies.
		leftView.setPadding(0, 0, 3, 0);
		leftView.setOnClickListener(this);
		linearLayout.addView(leftView);
		rightView = new ImageView(activity);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		rightParams.weight = 1.0f;
		rightView.setImageBitmap(guideBitmap);
		rightView.setLayoutParams(rightParams);
		rightView.setPadding(3, 0, 0, 0);
		rightView.setOnClickListener(this);
		linearLayout.addView(rightView);
		rootView.addView(linearLayout);
		activity.setContentView(rootView);
	}

	@Override
	public final void onDataReady(GamepadController gamepad) {

	}

	@Override
	public final void onGameKey(ServiceController controller) {

	}

	@Override
	public final boolean onKeyDown(KeyEvent event) {
		if (activity != null && !dismissed) {
			dismissed = true;
			activity.finish();
		}
		// Returning false reports the key as not consumed even when it closed the activity.
		return false;
	}

	@Override
	public final boolean onBitUpdate(BitUpdate update) {
		if (activity != null && !dismissed) {
			dismissed = true;
			activity.finish();
		}
		return false;
	}

	@Override
	public final boolean onBackPressed() {
		if (activity != null && !dismissed) {
			dismissed = true;
			activity.finish();
		}
		return false;
	}

	@Override
	public final void release() {
		if (guideBitmap != null) {
			if (leftView != null) {
				// Both views drop the bitmap before recycle(), since drawing a recycled bitmap
				// throws.
				leftView.setImageBitmap(null);
			}
			if (rightView != null) {
				rightView.setImageBitmap(null);
			}
			guideBitmap.recycle();
			guideBitmap = null;
		}
	}

	@Override
	public final void onClick(View v) {
		if (activity != null && !dismissed) {
			dismissed = true;
			activity.finish();
		}
	}
}

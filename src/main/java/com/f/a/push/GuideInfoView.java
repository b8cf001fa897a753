/*
 * Shows a bundled guide image, stretched to fill a single centred view, over a translucent dark
 * backdrop, and finishes the host activity on a tap, key press, bit update or back press. show()
 * loads the bitmap, chosen by language, and attaches the view only when loading succeeds;
 * otherwise it finishes at once. The three input callbacks share the dismissed flag so they call
 * finish() at most once, while the tap listener calls finish() on its own. release() unhooks and
 * recycles the bitmap, and does nothing once it is cleared.
 */
package com.f.a.push;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.app.cache.PlatformUtil;
import com.app.cache.BitUpdate;
import com.app.cache.GamepadController;
import com.download.task.ServiceController;

import java.io.IOException;
import java.io.InputStream;

public final class GuideInfoView implements GuideView
{
	private Bitmap guideBitmap;
	private ImageView imageView;
	Activity activity;
	/**
	 * Set when an input callback finishes the activity, so later callbacks skip finish().
	 */
	private boolean dismissed;

	public GuideInfoView(Activity activity)
	{
		this.imageView = null;
		this.dismissed = false;
		this.guideBitmap = null;
		new Handler();
		this.activity = activity;
	}

	private static Bitmap loadGuideBitmap(Context context, final String key)
	{
		InputStream in = null;
		try {
			final int lang = PlatformUtil.getLanguage(context, true);
			// With key "k" and getLanguage returning 1, the asset is "k_zh.png"; any other value
			// gives "k_en.png".
			final String file = new StringBuilder(String.valueOf(key)).append((lang == 1) ? "_zh.png" : "_en.png").toString();
			in = context.getAssets().open(file);
			// The finally block closes the stream only after the decode returns, so the bitmap is
			// fully read before the stream closes.
			return decodeBitmap(in);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the decoded bitmap, or null when decoding throws; BitmapFactory also yields null for
	 * data it cannot decode.
	 */
	private static Bitmap decodeBitmap(final InputStream is) {
		try {
			return BitmapFactory.decodeStream(is);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public final void show() {
		RelativeLayout rootView;
		new DisplayMetrics();
		this.activity.getResources().getDisplayMetrics();
		rootView = new RelativeLayout(this.activity);
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootView.setBackgroundColor(Color.parseColor("#AF000000"));
		this.imageView = new ImageView(this.activity);
		final RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		this.imageView.setLayoutParams(imageViewParams);
		// FIT_XY scales the image to the view's bounds without keeping its aspect ratio.
		this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		this.guideBitmap = loadGuideBitmap(this.activity, "nibiru_guide");
		if (this.guideBitmap != null)
		{
			this.imageView.setImageBitmap(this.guideBitmap);
			this.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					GuideInfoView.this.activity.finish();
				}
			});
			rootView.addView(this.imageView);
			this.activity.setContentView(rootView);
		}
		else
		{
			Log.e("GuideInfoView", "guide bitmap is null finish now");
			// No content view is set on this path, so imageView is created but never shown.
			this.activity.finish();
		}
	}

	@Override
	public final void onDataReady(GamepadController controller) {

	}

	@Override
	public final void onGameKey(ServiceController controller) {

	}

	@Override
	public final boolean onKeyDown(final KeyEvent event) {
		if (this.activity != null && !this.dismissed)
		{
			this.dismissed = true;
			this.activity.finish();
		}
		return false;
	}

	@Override
	public final boolean onBitUpdate(final BitUpdate update) {
		if (this.activity != null && !this.dismissed)
		{
			this.dismissed = true;
			this.activity.finish();
		}
		return false;
	}

	@Override
	public final boolean onBackPressed() {
		if (this.activity != null && !this.dismissed)
		{
			this.dismissed = true;
			this.activity.finish();
		}
		return false;
	}

	@Override
	public final void release() {
		if (this.guideBitmap != null) {
			if (this.imageView != null) {
				// The view lets go of the bitmap before it is recycled, so it never draws a
				// recycled bitmap.
				this.imageView.setImageBitmap(null);
			}
			this.guideBitmap.recycle();
			this.guideBitmap = null;
		}
	}
}

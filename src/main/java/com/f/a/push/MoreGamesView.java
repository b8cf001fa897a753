/*
 * Builds a full-screen WebView with a grey loading tip layered on top, loads a page and hides the
 * tip once loading completes. The page address starts as a fixed default. It is replaced by the
 * intent's "url" extra only when that extra has an http or https scheme. onDataReady sets the
 * gamepad service mode, and release() detaches and destroys the WebView.
 */
package com.f.a.push;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.cache.BitUpdate;
import com.app.cache.ConfigStore;
import com.app.cache.GamepadController;
import com.download.task.ServiceController;

/**
 * Full-screen web page with a centred loading tip. The back key or the gamepad SELECT key closes the
 * activity.
 */
public final class MoreGamesView implements GuideView {
	private Activity activity;
	/**
	 * Default page; show() replaces it only with an intent extra that passes isWebUrl.
	 */
	private String url = "http://push.example:8080/portal/moregames/index.html";
	private WebView webView;
	private TextView tipView;
	public MoreGamesView(Activity act) {
		activity = act;
	}

	@Override
	public final void show() {
		// Without an activity nothing is built, leaving webView null so release() does nothing.
		if (activity == null) {
			return;
		}
		FrameLayout root = new FrameLayout(activity);
		root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView = new WebView(activity);
		webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		root.addView(webView);
		tipView = new TextView(activity);
		FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tipParams.gravity = Gravity.CENTER;
		tipView.setLayoutParams(tipParams);
		tipView.setTextColor(Color.GRAY);
		tipView.setText(ConfigStore.getDialogText(activity,6));
		tipView.setTextSize(16);
		root.addView(tipView);
		activity.setContentView(root);
		String extraUrl = activity.getIntent().getStringExtra("url");
		if (extraUrl != null && isWebUrl(extraUrl)) {
			url = extraUrl;
		}
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient(){
									   @Override
									   public void onProgressChanged(WebView view, int newProgress) {
										   // Intermediate progress leaves the tip visible; it goes
										   // away at 100 and is not shown again.
										   if (newProgress == 100 && tipView != null) {
											   tipView.setVisibility(View.GONE);
										   }
									   }
								   });
		webView.loadUrl(url);
	}

	private static boolean isWebUrl(String value) {
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public final void onDataReady(GamepadController controller) {
		if (controller != null) {
			controller.getService().setMode(0);
		}
	}

	@Override
	public final void onGameKey(ServiceController controller) {

	}

	@Override
	public final boolean onKeyDown(KeyEvent event) {
		// Back finishes the activity and reports the key as consumed; other keys pass through.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			return true;
		}
		return false;
	}

	@Override
	public final boolean onBitUpdate(BitUpdate update) {
		if (update.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
			activity.finish();
			return true;
		}
		return false;
	}

	@Override
	public final boolean onBackPressed() {
		// Back is handled in onKeyDown, so this callback takes no action.
		return false;
	}

	@Override
	public final void release() {
		if (webView != null) {
			// The page leaves its layout before destroy(), as WebView asks.
			((FrameLayout) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
	}
}

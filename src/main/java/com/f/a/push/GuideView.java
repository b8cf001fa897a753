/*
 * Contract each screen implements: show() builds the activity's content, the input callbacks may
 * finish it, and release() frees what show() created.
 */
package com.f.a.push;

import android.view.KeyEvent;

import com.app.cache.BitUpdate;
import com.app.cache.GamepadController;
import com.download.task.ServiceController;

public interface GuideView {
	public void show();
	public void onDataReady(GamepadController controller);
	public void onGameKey(ServiceController controller);
	public boolean onKeyDown(KeyEvent event);
	public boolean onBitUpdate(BitUpdate update);
	public boolean onBackPressed();
	public void release();
}

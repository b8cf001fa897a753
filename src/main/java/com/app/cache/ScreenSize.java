/*
 * Caches the display's pixel width and height in static fields, which stay 0 until
 * updateScreenSize first runs with a context.
 */
package com.app.cache;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/*
 * 获取屏幕尺寸
 */
public final class ScreenSize {
	
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	//更新全局屏幕尺寸大小
	public static void updateScreenSize(Context context) {
		// A null context leaves the previously cached sizes untouched.
		if (context == null) return;
		WindowManager wmManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wmManager.getDefaultDisplay().getMetrics(dm);
		
		//注意横竖屏问题
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
}

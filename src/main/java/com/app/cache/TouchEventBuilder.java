/*
 * Turns a SparseArray of TouchPoints keyed by pointer id into a synthetic touchscreen MotionEvent,
 * and records a text dump of "action count activeId" followed by " id x y" for each pointer. From
 * API level HONEYCOMB_MR1 with at least one point, it builds a multi-pointer event; otherwise it
 * falls back to a single-pointer event built from the first point. getEvent returns the result,
 * which is null when there are no points or the first point is null.
 */
package com.app.cache;

import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;


import java.util.ArrayList;
import java.util.List;

public class TouchEventBuilder {
	private MotionEvent event;
	private String description;

	final class PointerBuffers {
		List<MotionEvent.PointerProperties> properties;
		List<MotionEvent.PointerCoords> coords;
		List<Integer> ids;
		
		PointerBuffers() {
			properties = new ArrayList<MotionEvent.PointerProperties>();
			coords = new ArrayList<MotionEvent.PointerCoords>();
			ids = new ArrayList<Integer>();
		}
	}
	
	public TouchEventBuilder(SparseArray<TouchPoint> points, int action0, int activeId) {
		int action = action0;
		StringBuilder dumpInfo = new StringBuilder();

		dumpInfo.append(action + " ");
		long timestamp = SystemClock.uptimeMillis();

		// An empty array also takes the fallback branch, where nothing is built and event stays
		// null.
		if (PlatformUtil.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB_MR1 && points.size() != 0) {		
			dumpInfo.append(points.size() + " ");
			// A negative activeId is written to the dump as 0.
			dumpInfo.append(activeId < 0 ? 0 : activeId);
			// Stays 0 when activeId matches no key, so the first pointer is then treated as the
			// one that changed.
			int activeIndex = 0;
			PointerBuffers buffers = new PointerBuffers();
			for (int i = 0; i < points.size(); i++) {

				if (points.keyAt(i) == activeId) activeIndex = i; //assign by id
				TouchPoint p = points.valueAt(i);
				if (p == null) {
					//should never reach here
					Logger.error("abormal, pointer is null");
					continue;
				}

				dumpInfo.append(" ");
				if (PlatformUtil.getApiLevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// 如果支持多点设备, 则设置触摸点以id而非索引
					MotionEvent.PointerProperties prop = new MotionEvent.PointerProperties();
					prop.clear();
					prop.id = points.keyAt(i);
					prop.toolType = MotionEvent.TOOL_TYPE_FINGER;
					buffers.properties.add(prop);
				}
				buffers.ids.add(Integer.valueOf(points.keyAt(i)));

				MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
				pointerCoords.x = p.getX();
				pointerCoords.y = p.getY();
				// Pressure and size are fixed values, because TouchPoint supplies only
				// coordinates.
				pointerCoords.pressure = 0.68F;
				pointerCoords.size = 0.6F;
				if (PlatformUtil.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					pointerCoords.setAxisValue(MotionEvent.AXIS_X, p.getX());
					pointerCoords.setAxisValue(MotionEvent.AXIS_Y, p.getY()); 
				}
				buffers.coords.add(pointerCoords);
				
				dumpInfo.append(points.keyAt(i) + " " + pointerCoords.x + " " + pointerCoords.y);
			}

			if (action == MotionEvent.ACTION_UP && points.size() > 1) {
				// Encodes the changed pointer's index into the action; for example, ACTION_UP with
				// two points and activeIndex 1 becomes ACTION_POINTER_UP (6) | 1<<8 = 0x106, while
				// a lone pointer keeps plain UP or DOWN.
				action = MotionEvent.ACTION_POINTER_UP | activeIndex << MotionEvent.ACTION_POINTER_ID_SHIFT;
			}
			else if (action == MotionEvent.ACTION_DOWN && points.size() > 1) {
				action = MotionEvent.ACTION_POINTER_DOWN | activeIndex << MotionEvent.ACTION_POINTER_ID_SHIFT;
			}
			
			// Before ICE_CREAM_SANDWICH, obtain takes a bare int[] of pointer ids, because no
			// PointerProperties list was filled above.
			if (PlatformUtil.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				int[] ids = new int[buffers.ids.size()];
				for(int i=0; i<buffers.ids.size(); ++i) {
					ids[i] = buffers.ids.get(i);
				}
				event = MotionEvent.obtain(
					timestamp, timestamp, action, buffers.ids.size(), ids,
					buffers.coords.toArray(new MotionEvent.PointerCoords[buffers.coords.size()]), 0, 0.0F, 0.0F, -1, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			} else {
				event = MotionEvent.obtain(
					timestamp, timestamp, action, buffers.ids.size(),
					buffers.properties.toArray(new MotionEvent.PointerProperties[buffers.properties.size()]),
					buffers.coords.toArray(new MotionEvent.PointerCoords[buffers.coords.size()]), 0, 0, 0f, 0f, -1, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			}
			description = dumpInfo.toString();
		} else {
			// 兼容不支持多点触控的设备: 将事件转化为单点触控
			if (points.size() > 0) {
				// This is the same as valueAt(0), the pointer with the smallest key.
				TouchPoint p = points.get(points.keyAt(0));
				if (p == null) {
					event = null;
				} else {
					event = MotionEvent.obtain(timestamp, timestamp, action, p.getX(), p.getY(), 0.6f, 0.3f, 0, 0.0f, 0.0f, -1, 0);
					// The dump imitates the multi-pointer format: count 1, active id 0, pointer id
					// 0, then the coordinates.
					description = dumpInfo.append("1 0 0 " + p.getX() + " " + p.getY()).toString();
				}
			}
		}
	}
		
	public MotionEvent getEvent() {
		return event;
	}

}

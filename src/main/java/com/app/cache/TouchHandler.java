package com.app.cache;

import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.Arrays;

public final class TouchHandler {
  private static final Object lock = new Object();
  private TouchMapInfo mapInfo;
  private SlotState[] slots = new SlotState[2];
  private int[] idUsed = new int[16];
  private int[] touchIds = new int[256];

  private SparseArray touchPoints = new SparseArray();
  private boolean enabled = false;
  private TouchSimManager callback;

  public TouchHandler(TouchSimManager callback) {
    slots[0] = new SlotState();
    slots[1] = new SlotState();
    this.callback = callback;
  }

  private static double filterD(double val) {
    if ((val > -0.01D) && (val < 0.01D))
      return 0.0D;
    return val;
  }

  private synchronized int allocId() {
    for (int i = 0; i < idUsed.length; i++) {
      if (idUsed[i] == 0) {
        if (touchPoints.get(i) != null)
        {
          Log.e("TouchHandler3", "WHY THERE IS POINTER AT NEW ID");
        }
        idUsed[i] = 1;
        return i;
      }
	}
	return -1;
  }

  private void releaseSlot(int slotId)
  {
    SlotState slot = slots[slotId];
    if (slot.active) {
      dispatch(ChannelConfig.buildEvent(touchPoints, MotionEvent.ACTION_UP, slot.pointerId));
      freeId(slot.pointerId);
    }
    slot.active = false;
    slot.region = null;
    slot.pointerId = -1;
    slot.useSavedPosition = false;
    slot.savedPoint = null;
    slot.blocked = false;
  }

  private void moveStick(int stickIdx, float deltaX, float deltaY) {
    SlotState slot = slots[stickIdx];

    int oldPointerId = slot.pointerId;
    TouchData region = slot.region;
    if (region == null) {
      return;
    }

    boolean inDeadZone = (deltaX < 0.07D) && (deltaX > -0.07D) && (deltaY < 0.07D) && (deltaY > -0.07D);
    if (slot.active) {
      if (inDeadZone) {
        if (slot.blocked)
        {
          return;
        }
        slot.active = false;
        Log.e("TouchHandler3", "IS LEFT BACK");
        TouchEventBuilder upEvent = ChannelConfig.buildEvent(touchPoints, MotionEvent.ACTION_UP, slot.pointerId);
        slot.savedPoint = ((TouchPoint)touchPoints.get(slot.pointerId));
        freeId(slot.pointerId);
        dispatch(upEvent);
        slot.pointerId = -1;
        slot.lastX = (slot.lastY = -1);

        Log.e("TouchHandler3", "=============CLOSE LEFT STICK MOVE======================");
      }
    } else if (!inDeadZone) {
      TouchPoint newPoint = new TouchPoint();
      slot.pointerId = allocId();
      newPoint.setPointerId(slot.pointerId);
      if ((slot.useSavedPosition) && (slot.savedPoint != null)) {
        newPoint.setX(slot.savedPoint.getX());
        newPoint.setY(slot.savedPoint.getY());
      } else {
        Log.e("TouchHandler3", "maxW " + ScreenSize.screenWidth + " maxH " + ScreenSize.screenHeight);
        newPoint.setX(region.getTouchX() * ScreenSize.screenWidth + region.getRadius() * ScreenSize.screenWidth * 0.0F);
        Log.e("TouchHandler3", "maxW " + ScreenSize.screenWidth + " maxH " + ScreenSize.screenHeight);
        newPoint.setY(region.getTouchY() * ScreenSize.screenHeight + region.getRadius() * ScreenSize.screenWidth * 0.0F);
      }

      newPoint.setCenterX(newPoint.getX());
      newPoint.setCenterY(newPoint.getY());
      newPoint.setRadius(slot.region.getRadius() * ScreenSize.screenWidth);
      touchPoints.append(slot.pointerId, newPoint);

      dispatch(ChannelConfig.buildEvent(touchPoints, MotionEvent.ACTION_DOWN, slot.pointerId));
      slot.active = true;

      Log.e("TouchHandler3", "=================START LEFT STICK MOVE===================");
    }
    TouchPoint point = (TouchPoint)touchPoints.get(oldPointerId);
    if (point == null)
    {
      return;
    }
    point.updateVelocity(deltaX, deltaY);
    float newMoveX;
    float newMoveY;
    if (slot.region.getMoveSpeedPoint() > 0.0F) {
      float threshold = slot.region.getMoveSpeedPoint();
      if ((Math.abs(deltaX) >= threshold) || (Math.abs(deltaY) >= threshold)) {
        point.setSpeed(slot.region.getMoveSpeedStep());
        slot.region.getMoveSpeedSen();
        Logger.verbose("stick move speed high: " + slot.region.getMoveSpeedStep());
      } else {
        point.setSpeed(slot.region.getMoveSpeedSlowStep());
        slot.region.getMoveSpeedSlowSen();
        Logger.verbose("stick move speed low: " + slot.region.getMoveSpeedSlowStep());
      }
    } else {
      point.setSpeed(slot.region.getMoveSpeedStep());
      slot.region.getMoveSpeedSen();
    }

    float curMoveX = point.getX();
    float curMoveY = point.getY();
    float speed = point.getSpeed();
    newMoveX = curMoveX + speed * deltaX;
    newMoveY = curMoveY + speed * deltaY;

    // Keep the stick point within the region's radius around its center
    float radius = point.getRadius();
    if (radius > 0.0F)
    {
      double dx = filterD(newMoveX - point.getCenterX());
      double dy = filterD(newMoveY - point.getCenterY());
      double sin = Math.atan(dy / dx);
      double cos = filterD(Math.cos(sin));
      sin = filterD(Math.sin(sin));

      double len = ((dx > -0.01F) && (dx < 0.01F)) ? Math.abs(dy / sin) : Math.abs(dx / cos);
      if (len - radius > 3.0D)
      {
        double absX = Math.abs(cos * radius);
        double absY = Math.abs(sin * radius);
        int signX = newMoveX < point.getCenterX() ? -1 : 1;
        int signY = newMoveY < point.getCenterY() ? -1 : 1;
        newMoveX = (float)(point.getCenterX() + absX * signX);
        newMoveY = (float)(point.getCenterY() + absY * signY);
      }
    }
    if (newMoveX < 0.0F) newMoveX = 0.0F; else if (newMoveX > ScreenSize.screenWidth) newMoveX = ScreenSize.screenWidth;
    if (newMoveY < 0.0F) newMoveY = 0.0F; else if (newMoveY > ScreenSize.screenHeight - 5) newMoveY = ScreenSize.screenHeight - 5;
    point.setX(newMoveX);
    point.setY(newMoveY);

    if ((slot.lastX >= 0) && (slot.lastY >= 0) && (slot.lastX == (int)newMoveX) && (slot.lastY == (int)newMoveY))
      return;
    slot.lastX = (int)newMoveX;
    slot.lastY = (int)newMoveY;
    Logger.verbose("x " + deltaX + " y " + deltaY + " locx " + newMoveX + " locy " + newMoveY);
    dispatch(ChannelConfig.buildEvent(touchPoints, MotionEvent.ACTION_MOVE, -1));
  }

  private void dispatch(TouchEventBuilder touchEventBuilder) {
    if (callback != null)
      callback.dispatchInputEvent(touchEventBuilder.getEvent());
  }

  private synchronized void freeId(int id) {
    if ((id < idUsed.length) && (id >= 0))
      idUsed[id] = 0;

    if (touchPoints != null) {
      touchPoints.remove(id);
    }

    for (int i = 0; i < touchIds.length; i++) {
      if (touchIds[i] == id) {
        touchIds[i] = -1;
        return;
      }
    }
  }

  private synchronized int getIdForPointer(int pointer) {
    if ((pointer < touchIds.length) && (pointer >= 0)) {
      return touchIds[pointer];
    }
    return -1;
  }

  private synchronized TouchPoint getTouchPoint(int pointer) {
    int id = getIdForPointer(pointer);
    if (id < 0)
      return null;
    return (TouchPoint)touchPoints.get(id);
  }

  public final synchronized void setMapInfo(TouchMapInfo info)
  {
    if ((info == null) || ((info != null) && (!info.equals(mapInfo))))
      synchronized (lock) {
        releaseSlot(0);
        releaseSlot(1);
        if (touchPoints.size() > 0) {
          TouchPoint[] points = new TouchPoint[touchPoints.size()];
          for (int i = 0; i < touchPoints.size(); i++) {
            points[i] = ((TouchPoint)touchPoints.valueAt(i));
            points[i].setPointerId(touchPoints.keyAt(i));
          }

          for (TouchPoint tp : points) {
            if (tp.getPointerId() >= 0) {
              dispatch(ChannelConfig.buildEvent(touchPoints, MotionEvent.ACTION_UP, tp.getPointerId()));
              freeId(tp.getPointerId());
            }
          }
        }
        touchPoints.clear();
        Arrays.fill(idUsed, 0);
        Arrays.fill(touchIds, -1);
      }

    mapInfo = info;
    if (mapInfo == null) {
      enabled = false;
      return;
    }

    SlotState stickSlot = slots[0];
	stickSlot.region = mapInfo.getTouchRegion(-1);
	if ((stickSlot.region != null) && (stickSlot.region.hasSecondFlag()))
		stickSlot.useSavedPosition = true;
	else {
		stickSlot.useSavedPosition = false;
	}

    stickSlot = slots[1];
    stickSlot.region = mapInfo.getTouchRegion(-2);
    if ((stickSlot.region != null) && (stickSlot.region.hasSecondFlag()))
      stickSlot.useSavedPosition = true;
    else
      stickSlot.useSavedPosition = false;

    enabled = true;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean onTouch(int action, int ctlId) {
    if (this.mapInfo == null) return false;
    if (!enabled) return false;
    if ((this.callback.isCursorShown()) && (!this.mapInfo.revKeyInCursor)) { 
    	return false;
    }
    TouchData touchData = this.mapInfo.getTouchRegion(ctlId);
    if (touchData == null) {
      return false;
    }
    if (touchData.hasFirstFlag()) {
      int slotId;
      if (touchData.getFocus() == -1)
        slotId = 0;
      else {
        if (touchData.getFocus() == -2)
          slotId = 1;
        else
        	return true;
      }

      SlotState slot = this.slots[slotId];
      if ((!slot.blocked) && (action == 0)) {
        slot.blocked = true;
        return true;
      }
      if ((slot.blocked) && (action == 0))
        slot.blocked = false;
      return true;
    }

    float x = (touchData.getTouchX() * ScreenSize.screenWidth);
    float y = (touchData.getTouchY() * ScreenSize.screenHeight);

    if (touchData.getTouchX() > 1.0F)
      x = ScreenSize.screenWidth;
    else if (touchData.getTouchX() < 0.0F)
      x = 0.0F;

    if (touchData.getTouchY() > 1.0F)
      y = ScreenSize.screenHeight;
    else if (touchData.getTouchY() < 0.0F) {
      y = 0.0F;
    }

    Log.e("TouchHandler3", "X:" + x + ",Y:" + y);
    if (action == 0) {
      TouchPoint pressedPoint = getTouchPoint(ctlId);
      if (pressedPoint != null) {
        touchData.setTouchId(-1);
        TouchEventBuilder upEvent = ChannelConfig.buildEvent(touchPoints, MotionEvent.ACTION_UP, pressedPoint.getPointerId());
        freeId(pressedPoint.getPointerId());
        dispatch(upEvent);
      }
      int newId = allocId();
      if (newId < 0) {
        Log.e("TouchHandler3", "GENERATE ID FAILED");
        return true;
      }

      touchIds[ctlId] = newId;

      TouchPoint touchPoint = new TouchPoint();
      touchPoint.setPointerId(newId);
      touchPoint.setCenterX(x);
      touchPoint.setCenterY(y);
      touchPoint.setX(x);
      touchPoint.setY(y);
      touchData.setTouchId(newId);

      Log.e("TouchHandler3", "Touch Down(" + newId + "): " + x + "," + y);

      touchPoints.append(newId, touchPoint);
      dispatch(ChannelConfig.buildEvent(touchPoints, MotionEvent.ACTION_DOWN, newId));
    } else {
      if (action != 1) return true;
      int oldId = getIdForPointer(ctlId);
      if (oldId >= 0) {
        TouchPoint pressedPoint = (TouchPoint)touchPoints.get(oldId);
        if (pressedPoint != null) {
          dispatch(ChannelConfig.buildEvent(touchPoints, MotionEvent.ACTION_UP, oldId));
          Log.e("TouchHandler3", "Touch UP(" + oldId + "): " + x + "," + y);

          touchData.setTouchId(-1);
          freeId(oldId);
        }else
        {
          Log.e("TouchHandler3", "Point IS INVALID");
          return true;
        }
      }
      else {
        Log.e("TouchHandler3", "ID IS INVALID");
      }
    }

    return true;
  }

  public final boolean onMotionEvent(ChannelConfig channelConfig) {
    if (channelConfig == null) return false;
    if (this.mapInfo == null) return false;
    if (!enabled) return false;
    if (callback.getCursorService() == null) {
      return false;
    }
    if (callback.isCursorShown()) {
      this.callback.dispatchMotion(channelConfig);
      if (this.mapInfo.revKeyInCursor) {
        moveStick(0, channelConfig.getAxis(0), channelConfig.getAxis(1));
      }
      return false;
    }else
    {
      moveStick(0, channelConfig.getAxis(0), channelConfig.getAxis(1));
      moveStick(1, channelConfig.getAxis(2), channelConfig.getAxis(3));
      return true;
    }
  }

  final class SlotState
  {
    boolean active = false;
    TouchData region = null;
    int pointerId = -1;
    boolean useSavedPosition = false;
    TouchPoint savedPoint = null;
    boolean blocked = false;
    int lastX = -1;
    int lastY = -1;
  }
}

package com.app.cache;

import android.util.SparseArray;

public final class TouchMapInfo extends MapInfo
{
  public boolean cursorFirstShow = true;
  public boolean revKeyInCursor = true;
  public int cursorStep = 20;
  public int cursorSensitivity = 10;
  private SparseArray touchRegions = new SparseArray();
  private long timeStamp = 0L;
  private int type;

  @Override
  public final boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (object == null)
      return false;
    if (getClass() != object.getClass())
      return false;
    if (gamePackageName == null)
    {
      if (((TouchMapInfo)object).gamePackageName != null)
      {
        return false;
      }
    }
    else if (!gamePackageName.equals(((TouchMapInfo)object).gamePackageName))
      return false;

    return true;
  }

  public final long getTimeStamp()
  {
    return timeStamp;
  }

  @Override
  public final void setFlag(int flag)
  {
    this.flag = flag;
  }

  public final void setTimeStamp(long timeStamp)
  {
    this.timeStamp = timeStamp;
  }

  public final void addTouchRegion(TouchData touchData)
  {
    touchRegions.append(touchData.getControllerKey(), touchData);
  }

  @Override
  public final void setPackageName(String packageName)
  {
    gamePackageName = packageName;
  }

  @Override
  public final void setSelected(boolean selected)
  {
    this.selected = selected;
  }

  public final SparseArray getTouchRegions()
  {
    return touchRegions;
  }

  @Override
  public final int hashCode()
  {
    return 31 + (gamePackageName == null ? 0 : gamePackageName.hashCode());
  }

  public final void setType(int type)
  {
    this.type = type;
  }

  @Override
  public final void setGameName(String gameName)
  {
    this.gameName = gameName;
  }

  public final TouchData getTouchRegion(int ctlKey)
  {
    return (TouchData)touchRegions.get(ctlKey);
  }

  @Override
  public final String toString()
  {
    return "TouchMapInfo [gameId=0, gamePackageName=" + gamePackageName + ", gameName=" + gameName + ", isExternal=false, flag=" + flag + ", isSelect=" + selected + ", timeStamp=" + timeStamp + ", type=" + type + ", isCursorFirstShow=" + this.cursorFirstShow + ", isRevKeyInCursor=" + this.revKeyInCursor + ", cursorStep=" + this.cursorStep + ", cursorSen=" + this.cursorSensitivity + "]";
  }
}

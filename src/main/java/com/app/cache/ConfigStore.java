/*
 * Holds a Bundle of extras behind synchronized put methods and plain getters. It also offers
 * static helpers that read XML with a pull parser. parseTouchMapConfig builds a TouchMapInfo from
 * touchmap and key elements. loadKeyMaps builds per-id key tables and device entries, links each
 * device to its table, and hands the devices to a KeyMapLoader. parseTimeStamp reads only the root
 * timestamp. The remaining statics sort device lists or pick localized dialog text.
 */
package com.app.cache;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.download.task.KeyMapLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigStore {
	protected Bundle extras = new Bundle();
	public boolean valid = true ;
	
	public ConfigStore(){
	}
	
	public ConfigStore(Bundle extras){
		// A null bundle marks the store invalid but keeps the empty default bundle, so puts and
		// gets still work.
		if(extras == null){
			this.valid = false;
			return;
		}
		// Copies the caller's mappings, so later puts here do not show up in the caller's bundle,
		// nor the reverse.
		this.extras = new Bundle(extras);
	}
	
	/**
	 * Returns null for a null stream or an XML syntax error. Otherwise it returns the info built
	 * so far, even when a number fails to parse or reading fails.
	 */
	public static TouchMapInfo parseTouchMapConfig(InputStream in){
		if(in == null){
			return null;
		}
		XmlPullParserFactory pullParserFactory;
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			// This disabled default is what gets returned when the document has no touchmap
			// element.
			TouchMapInfo touchMapInfo = new TouchMapInfo();
			touchMapInfo.setEnabled(false);
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				try {
					if(eventType == XmlPullParser.START_DOCUMENT){
					}else if(eventType == XmlPullParser.START_TAG){
						if("touchmap".equals(nodeName)){
							// Each touchmap start tag replaces the info object, so key elements
							// read before it, or under an earlier touchmap, are lost.
							touchMapInfo = new TouchMapInfo();
							touchMapInfo.setPackageName(parser.getAttributeValue(null, "game_packagename"));
							touchMapInfo.setGameName(parser.getAttributeValue(null, "game_name"));
							String timeStamp = parser.getAttributeValue(null, "time_stamp");
							if(timeStamp != null){
								touchMapInfo.setTimeStamp(Long.parseLong(timeStamp));
							}
							String touchType = parser.getAttributeValue(null, "type");
							if(!TextUtils.isEmpty(touchType)){
								touchMapInfo.setType(Integer.parseInt(touchType));
							}
							String cursorShow = parser.getAttributeValue(null, "cursor_show");
							if(!TextUtils.isEmpty(cursorShow)){
								touchMapInfo.cursorFirstShow = Integer.parseInt(cursorShow)==1;
							}
							String cursorRevKey = parser.getAttributeValue(null, "cursor_revkey");
							if(!TextUtils.isEmpty(cursorRevKey)){
								touchMapInfo.revKeyInCursor = Integer.parseInt(cursorRevKey)==1;
							}
							String cursorStep = parser.getAttributeValue(null, "cursor_step");
							if(!TextUtils.isEmpty(cursorStep)){
								touchMapInfo.cursorStep = Integer.parseInt(cursorStep);
								// Step and sensitivity both have a floor of 10: "4" becomes 10,
								// while "25" stays 25.
								if(touchMapInfo.cursorStep < 10)
									touchMapInfo.cursorStep = 10;
							}
							String cursorSen = parser.getAttributeValue(null, "cursor_sen");
							if(!TextUtils.isEmpty(cursorSen)){
								touchMapInfo.cursorSensitivity = Integer.parseInt(cursorSen);
								if(touchMapInfo.cursorSensitivity < 10)
									touchMapInfo.cursorSensitivity = 10;
							}
							String flag = parser.getAttributeValue(null, "flag");
							// A missing or empty flag is stored as 0 rather than left unset.
							if(flag != null && flag.length()>0){
								touchMapInfo.setFlag(Integer.parseInt(flag));
							}
							else {
								touchMapInfo.setFlag(0);
							}
						}else if("key".equals(nodeName)){
							TouchData touchData = new TouchData();
							// The number attributes here are required. A missing one makes parseInt
							// or parseFloat throw, which ends parsing.
							touchData.setControllerKey(Integer.parseInt(parser.getAttributeValue(null, "controllerkey")));
							touchData.setType(Integer.parseInt(parser.getAttributeValue(null, "type")));
							touchData.setTouchX(Float.parseFloat(parser.getAttributeValue(null, "touchX")));
							touchData.setTouchY(Float.parseFloat(parser.getAttributeValue(null, "touchY")));
							touchData.setRadius(Float.parseFloat(parser.getAttributeValue(null, "radius")));
							touchData.setFocus(Integer.parseInt(parser.getAttributeValue(null, "focus")));
							touchData.setField(parser.getAttributeValue(null, "field"));
							touchData.setFlag(Integer.parseInt(parser.getAttributeValue(null, "flag")));
							String nibiruKeyCode = parser.getAttributeValue(null, "nibiru_keycode");
							// Each optional attribute below is applied only when present and
							// non-empty, otherwise keeping the TouchData default. A non-numeric
							// value still throws and ends parsing.
							if(!TextUtils.isEmpty(nibiruKeyCode)){
								touchData.setNibiruKeycode(Integer.parseInt(nibiruKeyCode));
							}
							String googleKeyCode = parser.getAttributeValue(null, "google_keycode");
							if(!TextUtils.isEmpty(googleKeyCode)){
								touchData.setGoogleKeycode(Integer.parseInt(googleKeyCode));
							}
							String attachKeyCode = parser.getAttributeValue(null, "attach_keycode");
							if(!TextUtils.isEmpty(attachKeyCode)){
								touchData.setAttachKeycodeValue(Integer.parseInt(attachKeyCode));
							}
							String speedPoint = parser.getAttributeValue(null, "speed_point");
							if(speedPoint != null && !TextUtils.isEmpty(speedPoint)){
								touchData.setMoveSpeedPoint(Float.parseFloat(speedPoint));
							}
							//move sp
							String stepS = parser.getAttributeValue(null, "stick_move_step");
							if(stepS != null && !TextUtils.isEmpty(stepS)){
								touchData.setMoveSpeedStep(Integer.parseInt(stepS));
							}
							String senS = parser.getAttributeValue(null, "stick_move_sen");
							if(senS != null && !TextUtils.isEmpty(senS)){
								touchData.setMoveSpeedSen(Integer.parseInt(senS));
							}
							//move slow
							stepS = parser.getAttributeValue(null, "stick_move_step_slow");
							if(stepS != null && !TextUtils.isEmpty(stepS)){
								touchData.setMoveSpeedSlowStep(Integer.parseInt(stepS));
							}
							senS = parser.getAttributeValue(null, "stick_move_sen_slow");
							if(senS != null && !TextUtils.isEmpty(senS)){
								touchData.setMoveSpeedSlowSen(Integer.parseInt(senS));
							}
							Logger.verbose("GET TOUCH DATA: " + touchData);
							touchMapInfo.addTouchRegion(touchData);
						}
					}else if(eventType == XmlPullParser.END_TAG){
					}
					eventType = parser.next();
				} catch (NumberFormatException | NullPointerException e) {
					e.printStackTrace();
					return touchMapInfo;
				} catch (IOException e) {
					e.printStackTrace();
					return touchMapInfo;
				}
			}
			
			return touchMapInfo;
		} catch (XmlPullParserException e2) {
			e2.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Returns Chinese text when PlatformUtil reports language 1 and English otherwise. Index 5, or
	 * any index outside 0 to 11, gives an empty string, and indexes 8 and 10 give the same text.
	 */
	public static String getDialogText(Context cxt , int index) {
		if(PlatformUtil.getLanguage(cxt , true) == 1){
			switch (index) {
			case 0:
				return "取消下载";
			case 1:
				return "下载失败，请检查网络连接";
			case 2:
				return "开始下载";
			case 3:
				return "下载游戏中";
			case 4:
				return "下载更新中";
				
			case 6:
				return "加载中...";
				
			case 7:
				return "按任意键继续";
				
			case 8:
				return "更新";
				
			case 9:
				return "重试";
				
			case 10:
				return "更新";
				
			case 11:
				return "提示";
				}
		}else {
		switch (index) {
		case 0:
			return "Cancel download?";
		case 1:
			return "Download failed, please check the network connection";
		case 2:
			return "Downloading";
		case 3:
			return "Downloading Games";
		case 4:
			return "Downloading Updates";
			
		case 6:
			return "Loading...";
			
		case 7:
			return "Press any key to continue";
			
		case 8:
			return "Update";
			
		case 9:
			return "Retry";
			
		case 10:
			return "Update";
			
		case 11:
			return "Tip";
			}
		}
		return "";
	}
	
	/**
	 * Synchronized on the class, so concurrent loads run one at a time. Unless the stream or
	 * loader is null, the loader always receives a device list. After a parse error, that list
	 * holds the devices read before the error.
	 */
	public synchronized static void loadKeyMaps(InputStream in, KeyMapLoader loadedKeymapLoader){
		if(in == null || loadedKeymapLoader == null){
			return;
		}
		long startTime = SystemClock.uptimeMillis();
		SparseArray<int[]> keymapList = new SparseArray<int[]>();
		List<DeviceState> dataList = new ArrayList<DeviceState>();
		XmlPullParserFactory pullParserFactory;
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			int[] currentMap = null;
			int mapId = -1;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				try {
					if(eventType == XmlPullParser.START_DOCUMENT){
					}else if(eventType == XmlPullParser.START_TAG){
						if("controllerkeymap".equals(nodeName)){
							String timeStamp = parser.getAttributeValue(null, "timeStamp");
							String verId = parser.getAttributeValue(null, "version");
							
							Logger.debug("LOAD CONTROLLER KEY MAP: TIME: " + timeStamp
									+ "VER: " + verId);
							
							if(timeStamp != null)
								loadedKeymapLoader.setKeymapTime(Long.parseLong(timeStamp));
							if(verId != null)
								loadedKeymapLoader.setVersion(Integer.parseInt(verId));
							
						}else if("keymap".equals(nodeName)){
							// Each key map is a 512-entry table indexed by controller key. A
							// negative keymapid leaves currentMap null, so the key elements under
							// it are ignored.
							currentMap = new int[512];
							mapId = Integer.parseInt(parser.getAttributeValue(null, "keymapid"));
							if(mapId < 0){
								currentMap = null;
							}
						}else if("key".equals(nodeName)){
							if(currentMap != null){
								int controllerKey = Integer.parseInt(parser.getAttributeValue(null, "controllerkey"));
								int type = Integer.parseInt(parser.getAttributeValue(null, "action"));
								// nextText reads the element's text and leaves the parser on the
								// key's end tag, so the next() below moves past it.
								int keyValue = Integer.parseInt(parser.nextText());
								// Entries outside 0 to 511 or with a negative value are skipped.
								// So is any action other than the three below, which leaves the
								// slot at 0.
								if(controllerKey < 0 || controllerKey >= currentMap.length || keyValue < 0){
									
								}else {
									if(type == KeyEvent.ACTION_MULTIPLE){
										currentMap[controllerKey] = keyValue;
									}else if(type == KeyEvent.ACTION_DOWN){
										// ACTION_DOWN sets bits 8 to 15 above the value, so 96
										// becomes 0xff60 (65376). ACTION_UP keeps only the low
										// byte: 96 stays 96, but 300 becomes 44. ACTION_MULTIPLE
										// stores the value unchanged.
										currentMap[controllerKey] = ((0xff << 8)|keyValue);
									}else if(type == KeyEvent.ACTION_UP){
										currentMap[controllerKey] = 0xff&keyValue;
									}
								}
							}
						}else if("controllermap".equals(nodeName)){
							DeviceState item = new DeviceState();
							String name = parser.getAttributeValue(null, "name");
							String source = parser.getAttributeValue(null, "source");
							String driver = parser.getAttributeValue(null, "driver");
							String type = parser.getAttributeValue(null, "type");
							String addr = parser.getAttributeValue(null, "addr");
							// keymapid is parsed outside the inner try. A bad one therefore ends
							// the whole parse through the outer NumberFormatException handler,
							// while a bad source, driver or type only skips this device.
							int keymapId = Integer.parseInt(parser.getAttributeValue(null, "keymapid"));
							try {
								item.setName(name);
								item.setSource(Integer.parseInt(source));
								item.setDriver(Integer.parseInt(driver));
								item.setType(Integer.parseInt(type));
								item.setKeymapId(keymapId);
								item.setAddr(addr);
								dataList.add(item);
							} catch (Exception e) {
								// Malformed device entries are skipped.
							}
						}else {
						}
					}else if(eventType == XmlPullParser.END_TAG){
						// The finished table is stored under its id when the keymap element
						// closes. Devices are linked to tables only after the whole document is
						// read, so a controllermap may come before its keymap.
						if("keymap".equals(nodeName)){
							keymapList.put(mapId, currentMap);
							currentMap = null;
							mapId = -1;
						}
					}
					eventType = parser.next();
				} catch (NumberFormatException e) {
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
		} catch (XmlPullParserException e2) {
			e2.printStackTrace();
		}
		
		if(dataList.size() > 0){
			for(DeviceState mapDevice: dataList){
				// Devices that already carry a key map are kept as they are. The rest get the
				// table for their id, or null when no keymap with that id was read.
				if(mapDevice == null || mapDevice.getKeyMap() != null){
					continue;
				}
				
				mapDevice.setKeyMap(keymapList.get(mapDevice.getKeymapId()));
			}
		}
		
		loadedKeymapLoader.updateDevices(dataList);
		
		Logger.debug("LOAD CONTROLLER KEY MAP COMP COST TIME: " +
					(SystemClock.uptimeMillis() - startTime) + " ms device size: " + dataList.size());
		
	}
	
	/**
	 * Sorts in place with DeviceOrderComparator. Collections.sort is stable, so devices that
	 * compare equal keep their order.
	 */
	public static void sortList(List<DeviceState> deviceList) {
	    Collections.sort(deviceList, new DeviceOrderComparator());
	}
	
	/**
	 * Returns the controllerkeymap timeStamp as soon as that element is seen. A null stream, a
	 * missing attribute, a bad number, or a read or syntax error all give 0.
	 */
	public static long parseTimeStamp(InputStream in){
		if(in == null){
			return 0;
		}
		XmlPullParserFactory pullParserFactory;
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				try {
					if(eventType == XmlPullParser.START_DOCUMENT){
					}else if(eventType == XmlPullParser.START_TAG){
						if("controllerkeymap".equals(nodeName)){
							String timeStamp = parser.getAttributeValue(null, "timeStamp");
							String verId = parser.getAttributeValue(null, "version");
							
							Logger.debug("GET CONTROLLER KEY MAP: TIME: " + timeStamp
									+ " VER: " + verId);
							
							if(timeStamp != null){
								return Long.parseLong(timeStamp);
							}
						}else {
						}
					}else if(eventType == XmlPullParser.END_TAG){
					}
					eventType = parser.next();
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return 0;
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
			}
			
			return 0;
		} catch (XmlPullParserException e2) {
			e2.printStackTrace();
			return 0;
		}
	}
	
	public static void sortListByConnectTime(List<DeviceState> deviceList) {
	    Collections.sort(deviceList, new ConnectTimeComparator());
	}
	

	public static void sortListById(List<DeviceState> deviceList) {
	    Collections.sort(deviceList, new LongFieldComparator());
	}

	
	/**
	 * Writes are synchronized on this store, but the getters below are not.
	 */
	public  synchronized void putInputEvent(InputEvent event){
		extras.putParcelable("input", event);
	}
	
	public synchronized void putFloat(String key , float value){
		extras.putFloat(key, value);	
	}
	
	public synchronized void putInt(String key , int value){
		extras.putInt(key, value);	
	}
	
	public synchronized void putLong(String key , long value){
		extras.putLong(key, value);	
	}

	public synchronized void putString(String key ,String value){
		extras.putString(key, value);	
	}
	
	/**
	 * Missing keys give Bundle defaults: null for strings, 0 for ints and false for booleans.
	 */
	public String getString(String key) {
		return extras.getString(key);
	}
	
	public int getInt(String key) {
		return extras.getInt(key); 
	}
	
	public boolean getBoolean(String key) {
		return extras.getBoolean(key);
	}
	
	/**
	 * copyBundle hands out an independent copy, while getBundle returns the live bundle, so
	 * changes made through it show up in this store.
	 */
	public Bundle copyBundle(){
		return new Bundle(extras);
	}
	
	public Bundle getBundle() {
		return extras;
	}
	/**
	 * Reads back the event that putInputEvent stored under the same key, or null if none was
	 * stored.
	 */
	public InputEvent getInputEvent() {
		return  (InputEvent)extras.getParcelable("input");
	}
}

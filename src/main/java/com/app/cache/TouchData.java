/*
 * Mutable value object for one touch point tied to a controller key: position, radius, focus, a
 * text field, flag bits, three key codes, normal and slow move-speed settings, and a touch id. It
 * holds only accessors with no logic beyond two flag tests. toString prints every field.
 */
package com.app.cache;

public final class TouchData {
	private int controllerKey;
	/**
	 * type and field have setters but no getters, so outside code can read them only through
	 * toString.
	 */
	private int type;
	private float touchX = 0;
	private float touchY = 0;
	private float radius = 0;
	private int focus = 0;
	private String field;
	/**
	 * Bit field: hasFirstFlag reads bit 0 and hasSecondFlag reads bit 1. No method here reads any
	 * other bit.
	 */
	private int flag;
	private int googleKeycode = 0;
	private int nibiruKeycode = 0;
	private int attachKeycode = 0;

	/**
	 * Default normal speed is step 20 and sen 15, and default slow speed is step 5 and sen 30. No
	 * method in this class computes with these values.
	 */
	private int moveSpeedStep = 20;
	private int moveSpeedSen = 15;
	/**
	 * Starts at -1. Nothing here interprets that value.
	 */
	private float moveSpeedPoint = -1;

	private int moveSpeedSlowStep = 5;
	private int moveSpeedSlowSen = 30;

	/**
	 * Stays -1 until setTouchId. With no getter, it is visible only through toString.
	 */
	private int touchId = -1;

	/**
	 * The key-code labels use snake_case, so they differ from the field names.
	 */
	public final String toString() {
		return "TouchData [controllerKey=" + this.controllerKey + ", type="
				+ this.type + ", touchX=" + this.touchX + ", touchY="
				+ this.touchY + ", radius=" + this.radius + ", focus="
				+ this.focus + ", field=" + this.field + ", flag=" + this.flag
				+ ", google_keycode=" + this.googleKeycode
				+ ", nibiru_keycode=" + this.nibiruKeycode
				+ ", attach_keycode=" + this.attachKeycode + ", moveSpeedStep="
				+ this.moveSpeedStep + ", moveSpeedSen=" + this.moveSpeedSen
				+ ", moveSpeedPoint=" + this.moveSpeedPoint
				+ ", moveSpeedSlowStep=" + this.moveSpeedSlowStep
				+ ", moveSpeedSlowSen=" + this.moveSpeedSlowSen + ", touchId="
				+ this.touchId + "]";
	}

	public final float getTouchX() {
		return this.touchX;
	}

	public final void setTouchX(float f) {
		this.touchX = f;
	}

	public final float getTouchY() {
		return this.touchY;
	}

	public final void setTouchY(float f) {
		this.touchY = f;
	}

	public final int getFocus() {
		return this.focus;
	}

	public final void setFocus(int focus) {
		this.focus = focus;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final int getControllerKey() {
		return this.controllerKey;
	}

	public final void setControllerKey(int controllerKey) {
		this.controllerKey = controllerKey;
	}

	public final float getRadius() {
		return this.radius;
	}

	public final void setRadius(float radius) {
		this.radius = radius;
	}

	public final void setField(String field) {
		this.field = field;
	}

	public final void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * A mask makes the result 0 or 1, so it is never negative. For flag 3 both tests are true, and
	 * for flag 2 only hasSecondFlag is true.
	 */
	public final boolean hasFirstFlag() {
		return ((this.flag & 1) > 0);
	}

	public final boolean hasSecondFlag() {
		return ((this.flag & 2) > 0);
	}

	public final int getGoogleKeycode() {
		return this.googleKeycode;
	}

	public final void setGoogleKeycode(int googleKeycode) {
		this.googleKeycode = googleKeycode;
	}

	public final int getNibiruKeycode() {
		return this.nibiruKeycode;
	}

	public final void setNibiruKeycode(int nibiruKeycode) {
		this.nibiruKeycode = nibiruKeycode;
	}

	public final int getAttachKeycode() {
		return this.attachKeycode;
	}

	/**
	 * Setter for attachKeycode and partner of getAttachKeycode, though its name does not match.
	 */
	public final void setAttachKeycodeValue(int f) {
		this.attachKeycode = f;
	}

	public final int getMoveSpeedStep() {
		return this.moveSpeedStep;
	}

	public final void setMoveSpeedStep(int moveSpeedStep) {
		this.moveSpeedStep = moveSpeedStep;
	}

	public final int getMoveSpeedSen() {
		return this.moveSpeedSen;
	}

	public final void setMoveSpeedSen(int moveSpeedSen) {
		this.moveSpeedSen = moveSpeedSen;
	}

	public final float getMoveSpeedPoint() {
		return this.moveSpeedPoint;
	}

	public final void setMoveSpeedPoint(float moveSpeedPoint) {
		this.moveSpeedPoint = moveSpeedPoint;
	}

	public final int getMoveSpeedSlowStep() {
		return this.moveSpeedSlowStep;
	}

	public final void setMoveSpeedSlowStep(int moveSpeedSlowStep) {
		this.moveSpeedSlowStep = moveSpeedSlowStep;
	}

	public final int getMoveSpeedSlowSen() {
		return this.moveSpeedSlowSen;
	}

	public final void setMoveSpeedSlowSen(int moveSpeedSlowSen) {
		this.moveSpeedSlowSen = moveSpeedSlowSen;
	}
	
	public final void setTouchId(int touchId) {
		this.touchId = touchId;
	}
}

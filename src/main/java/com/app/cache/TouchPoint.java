package com.app.cache;

public final class TouchPoint {

	private int pointerId;
	private float x;
	private float y;
	private float centerX;
	private float centerY;
	private float radius;
	private int speed = 30;
	
	public final int getPointerId() {
		return pointerId;
	}
	
	public final void setX(float x) {
		this.x = x;
	}
	
	public final void updateVelocity(float deltaX, float deltaY) {
		Math.abs(deltaX);
		Math.abs(deltaY);
		speed = 10;
	}
	
	public final void setPointerId(int pointerId) {
		this.pointerId = pointerId;
	}
	
	public final float getX() {
		return x;
	}
	
	public final void setY(float y) {
		this.y = y;
	}
	
	public final void setSpeed(int speed) {
		this.speed = speed;
	}
	
	public final float getY() {
		return y;
	}
	
	public final void setRadius(float radius) {
		this.radius = radius;
	}
	
	public final int getSpeed() {
		return speed;
	}
	
	public final void setCenterX(float centerX) {
		this.centerX = centerX;
	}
	
	public final float getRadius() {
		return radius;
	}
	
	public final void setCenterY(float centerY) {
		this.centerY = centerY;
	}
	
	public final float getCenterX() {
		return centerX;
	}
	
	public final float getCenterY() {
		return centerY;
	}
}

/*
 * Exposes whether a pointer source is active and its count, plus a mutable integer Point.
 */
package com.app.cache;

public interface PointerSource {
    public boolean isActive();
    public int getCount();
	public class Point {
    	public int y;
    	public int x;
    	public Point(int x, int y) {
    		this.x = x;
    		this.y = y;
    	}
    	public static Point origin() {
    		return new Point(0, 0);
    	}
    }    
}

package com.app.cache;

/**
 * Thrown by the controller API when the controller service cannot answer.
 */
public class ControllerException extends Exception {
	public ControllerException(String message) {
		super(message);
	}
}

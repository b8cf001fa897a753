package com.app.cache;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class InputEventParcel implements Parcelable {

	private InputEvent inputEvent;
	
	public static final Parcelable.Creator<InputEventParcel> CREATOR = new Creator<InputEventParcel>() {
		@Override
		public final InputEventParcel createFromParcel(Parcel parcel) {
			return new InputEventParcel(parcel);
		}

		@Override
		public final InputEventParcel[] newArray(int size) {
			return new InputEventParcel[size];
		}
	};
	
	public InputEventParcel(InputEvent inputEvent) {
		this.inputEvent = inputEvent;
	} 
	
	public InputEventParcel(Parcel parcel) {
		inputEvent = (InputEvent)parcel.readParcelable(InputEvent.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		if (inputEvent instanceof MotionEvent) {
	      return 2;
	    }
	    if (inputEvent instanceof KeyEvent) {
	      return 0;
	    }
	    return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(inputEvent, 0);
	}
}

package com.app.cache; parcelable InputEventParcel;

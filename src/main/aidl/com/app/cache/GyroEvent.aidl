package com.app.cache; parcelable GyroEvent;

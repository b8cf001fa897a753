package com.app.cache; parcelable BaseDevice;

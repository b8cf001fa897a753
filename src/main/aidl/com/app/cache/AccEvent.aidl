package com.app.cache; parcelable AccEvent;

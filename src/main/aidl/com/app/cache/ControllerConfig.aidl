package com.app.cache; parcelable ControllerConfig;

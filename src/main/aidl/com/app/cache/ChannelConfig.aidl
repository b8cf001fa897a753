package com.app.cache; parcelable ChannelConfig;

package com.app.cache; parcelable BitUpdate;

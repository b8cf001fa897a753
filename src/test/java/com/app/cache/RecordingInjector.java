package com.app.cache;

import android.content.Context;
import android.view.InputEvent;

import java.util.List;

/** Records what the SDK injects (Robolectric's InputManager records nothing) into the given list. */
final class RecordingInjector implements InputInjector {
    private final List<InputEvent> events;

    RecordingInjector(List<InputEvent> events) {
        this.events = events;
    }

    public void stop() {
    }

    public void setContext(Context context) {
    }

    public void send(InputEvent event, int delay) {
        synchronized (events) {
            events.add(event);
        }
    }
}

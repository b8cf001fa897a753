/*
 * Contract for event senders: send delivers an event after a delay in milliseconds, and stop ends
 * sending.
 */
package com.app.cache;

import android.content.Context;
import android.view.InputEvent;

public abstract interface InputInjector {

    public abstract void stop();

    public abstract void setContext(Context context);

    public abstract void send(InputEvent event, int delay);
}

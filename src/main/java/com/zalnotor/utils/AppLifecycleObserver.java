/*
 * Stores the state each lifecycle event leads to in a shared static field, then passes the event
 * name, that state and a millisecond timestamp to Utils.show.
 */
package com.zalnotor.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class AppLifecycleObserver implements LifecycleEventObserver {

    /**
     * Null until the first event arrives; static, so every observer instance writes here and the
     * latest event wins.
     */
    public static Lifecycle.State targetState = null;

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        targetState = event.getTargetState();
        Utils.show(event.name() + " : " + event.getTargetState() + " : " + System.currentTimeMillis());

    }
}

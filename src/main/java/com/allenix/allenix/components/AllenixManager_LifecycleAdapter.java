/*
 * Forwards lifecycle events from a LifecycleOwner to an AllenixManager: ON_START calls
 * onMoveToForeground, ON_STOP calls onMoveToBackground, and every other event does nothing. Calls
 * made for ON_ANY dispatch return at once. An optional MethodCallsLogger can hold back each
 * forwarded call.
 */
package com.allenix.allenix.components;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AllenixManager_LifecycleAdapter implements GeneratedAdapter {
    final AllenixManager mReceiver;

    AllenixManager_LifecycleAdapter(AllenixManager receiver) {
        this.mReceiver = receiver;
    }

    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The receiver has no catch-all handler, so the ON_ANY pass is ignored and only the
        // specific event is handled.
        if (onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            // With no logger the receiver is always called; with one, it is called only when
            // approveCall returns true.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                this.mReceiver.onMoveToForeground();
            }

        } else if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                this.mReceiver.onMoveToBackground();
            }

        }
    }
}

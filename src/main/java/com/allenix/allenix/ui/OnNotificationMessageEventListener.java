/*
 * Callback that delivers a NotificationMessage to the screen that displays it.
 */
package com.allenix.allenix.ui;

import com.allenix.allenix.components.messages.NotificationMessage;

public interface OnNotificationMessageEventListener {
    void onNotificationMessage(NotificationMessage notificationMessage);
}

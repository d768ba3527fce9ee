package app.notify;

import logging.Logger;

/**
 * Base handler that only logs that notifications are not supported.
 */
public abstract class NotificationHandlerBase implements NotificationHandler {

    /**
     * Final, so subclasses cannot change this; every notification is only logged.
     */
    @Override
    public final void handleNotification(Object object) {
        // The argument is ignored and nothing is thrown.
        Logger.log(UnsupportedNotification.class.getSimpleName(),
                "Notification is not supported");
    }
}

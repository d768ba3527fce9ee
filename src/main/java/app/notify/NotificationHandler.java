package app.notify;

/**
 * Handler for notifications and for requests answered through a callback.
 */
public interface NotificationHandler {

    /**
     * Delivers a notification that expects no result.
     */
    void handleNotification(Object unused);

    /**
     * The result goes to resultCallback instead of being returned.
     */
    void handleRequest(Object unused, ResultCallback resultCallback);
}

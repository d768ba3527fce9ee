package app.notify;

/**
 * Callback for request results.
 */
public interface ResultCallback {

    /**
     * Receives the value of a request that succeeded.
     */
    void onSuccess(Object object);

    /**
     * Receives the value describing a request that failed.
     */
    void onError(Object object);
}

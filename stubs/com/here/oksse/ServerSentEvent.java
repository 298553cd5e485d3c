// Replacement for OkSse (com.here.oksse): one open text/event-stream connection and the callbacks it reports to.
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

public interface ServerSentEvent {

    /**
     * Cancels the connection; no callback follows.
     */
    void close();

    interface Listener {

        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        /**
         * @return true to wait this long before a retry
         */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /**
         * @return true to open the stream again, false to stop
         */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        /**
         * @return the request of the retry, or null to send the previous one again
         */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);

        void onClosed(ServerSentEvent sse);
    }
}

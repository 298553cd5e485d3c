// Replacement for OkSse (com.here.oksse): a text/event-stream client on okhttp3 that parses the stream and calls the listener.
package com.here.oksse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public class OkSse {

    /**
     * One client for all streams; a stream may stay quiet for long, so reads never time out.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Opens the request on a background call; the listener's callbacks run on that call's thread.
     */
    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        EventStream stream = new EventStream(request, listener);
        stream.open();
        return stream;
    }

    private static class EventStream implements ServerSentEvent, Callback {
        private final ServerSentEvent.Listener mListener;
        private Request mRequest;
        private volatile Call mCall;
        private volatile boolean mClosed;
        private String mLastId;
        private long mRetryMillis = 1000;

        EventStream(Request request, ServerSentEvent.Listener listener) {
            mRequest = request;
            mListener = listener;
        }

        void open() {
            // Only Accept is set here; the library also sends Cache-Control: no-cache and, on
            // reconnect, mLastId as Last-Event-Id.
            mCall = CLIENT.newCall(mRequest.newBuilder().header("Accept", "text/event-stream").build());
            mCall.enqueue(this);
            if (mClosed)
                mCall.cancel();
        }

        @Override
        public void close() {
            mClosed = true;
            if (mCall != null)
                mCall.cancel();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            fail(e, null);
        }

        @Override
        public void onResponse(Call call, Response response) {
            try (ResponseBody body = response.body()) {
                if (!response.isSuccessful()) {
                    fail(new IOException("HTTP " + response.code() + " " + response.message()), response);
                    return;
                }
                if (mClosed)
                    return;
                mListener.onOpen(this, response);
                read(body.source());
                if (!mClosed) {
                    mClosed = true;
                    mListener.onClosed(this);
                }
            } catch (IOException e) {
                fail(e, response);
            }
        }

        /**
         * Reads the stream line by line: "field: value" lines fill the event, a blank line dispatches it.
         */
        private void read(BufferedSource source) throws IOException {
            String event = null;
            StringBuilder data = null;
            String line;
            while (!mClosed && (line = source.readUtf8Line()) != null) {
                if (line.isEmpty()) {
                    if (data != null)
                        mListener.onMessage(this, mLastId, event == null ? "message" : event, data.toString());
                    event = null;
                    data = null;
                    continue;
                }
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                if (value.startsWith(" "))
                    value = value.substring(1);
                switch (field) {
                    case "":
                        mListener.onComment(this, value);
                        break;
                    case "data":
                        data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                        break;
                    case "event":
                        event = value;
                        break;
                    case "id":
                        mLastId = value;
                        break;
                    case "retry":
                        if (value.matches("\\d+") && mListener.onRetryTime(this, Long.parseLong(value)))
                            mRetryMillis = Long.parseLong(value);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Asks the listener whether to open the stream again; if not, the stream is closed.
         */
        private void fail(Throwable throwable, Response response) {
            if (mClosed)
                return;
            if (!mListener.onRetryError(this, throwable, response)) {
                mClosed = true;
                mListener.onClosed(this);
                return;
            }
            try {
                Thread.sleep(mRetryMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (mClosed)
                return;
            Request retry = mListener.onPreRetry(this, mRequest);
            if (retry != null)
                mRequest = retry;
            open();
        }
    }
}

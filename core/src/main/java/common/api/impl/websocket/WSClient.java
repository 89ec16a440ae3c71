/*
 * Sends each APIRequest as JSON over the socket and blocks the calling thread on a
 * CompletableFuture, while the library's socket thread parses each incoming message and completes
 * the future it belongs to. The waiting map is the only state the two threads share, and every
 * access to it holds its monitor. A future is registered before sending and is removed in call's
 * finally whatever the outcome.
 */
package common.api.impl.websocket;

import com.google.gson.Gson;

import common.api.APIClient;
import common.api.APIRequest;
import common.api.APIResponse;
import common.api.APIResponseHandler;
import common.api.APIStatus;
import common.utils.GsonUtils;
import common.utils.ListOfJson;
import common.utils.SNumberUtils;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Calls a WSServer over one WebSocket connection. Each request is sent with a callback of its own;
 * the reply that echoes it answers that request, and a reply without one (text or plain JSON)
 * answers the oldest request still waiting.
 */
public class WSClient<V> extends APIClient<V> {

    private static final Logger LOGGER = Logger.getLogger(WSClient.class);
    private static final Gson GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;

    /**
     * Milliseconds to wait for a reply without an X-Timeout header, WSServer's default timeout.
     */
    private static final long DEFAULT_TIMEOUT = 10000;

    /**
     * Keyed by callback id; LinkedHashMap keeps insertion order, so the first key is the oldest
     * request still waiting.
     */
    private final Map<String, CompletableFuture<APIResponse>> waiting = new LinkedHashMap<>();
    private final WebSocketClient socket;

    public WSClient(URI endpointURI, Class<V> type) throws InterruptedException {
        super(endpointURI, type);
        socket = new WebSocketClient(endpointURI) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                // A message that is not JSON, or JSON without a callback, becomes an OK response
                // whose raw text is the message, so "pong" passes through unchanged.
                APIResponse resp = parse(message);
                if (resp == null || resp.callback == null) {
                    resp = new APIResponse<>(APIStatus.OK, null);
                    resp.setRawText(message);
                }
                CompletableFuture<APIResponse> reply = null;
                // A late reply to a request that gave up waiting is dropped.
                synchronized (waiting) {
                    if (resp.callback != null) {
                        reply = waiting.remove(resp.callback);
                    } else if (!waiting.isEmpty()) {
                        reply = waiting.remove(waiting.keySet().iterator().next());
                    }
                }
                // Null when nothing waits or call's finally already removed the matching entry.
                if (reply != null) {
                    reply.complete(resp);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        };
        // Waits for the connection attempt to end before the constructor returns.
        socket.connectBlocking();
    }

    /**
     * Any parse failure yields null, which onMessage treats as a plain text reply.
     */
    private static APIResponse parse(String message) {
        try {
            return GSON.fromJson(message, APIResponse.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public APIResponse call(APIRequest req) {
        WSRequest msg = new WSRequest();
        msg.resource = req.getResource();
        msg.method = req.getMethod();
        msg.content = req.getContent();
        msg.params = req.getParams();
        msg.headers = req.getHeaders();
        msg.connectionData = req.getConnectionData();
        // A fresh random id per call keeps concurrent calls on this socket from taking each
        // other's replies.
        msg.callback = UUID.randomUUID().toString();
        CompletableFuture<APIResponse> reply = new CompletableFuture<>();
        // Registered before send so a reply that arrives at once still finds its future.
        synchronized (waiting) {
            waiting.put(msg.callback, reply);
        }
        try {
            socket.send(GSON.toJson(msg));
            // Wait in milliseconds from the X-Timeout header, e.g. "100" waits 100 ms;
            // DEFAULT_TIMEOUT is passed as the fallback.
            long timeout = SNumberUtils.getLong(req.getHeader("X-Timeout"), DEFAULT_TIMEOUT);
            APIResponse resp = reply.get(timeout, TimeUnit.MILLISECONDS);
            // Only an APIResponse reply carries the callback; others already hold their raw text.
            if (resp.callback != null) {
                if (resp.data != null) {
                    // The first parse had no V, so data is written back to JSON and read again as
                    // a List of type.
                    resp.data = GSON.fromJson(GSON.toJson(resp.data), new ListOfJson<>(type));
                }
                resp.setRawText(GSON.toJson(resp));
            }
            return resp;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse<>(APIStatus.ERROR, "Fail to call endpoint API.");
        } finally {
            synchronized (waiting) {
                waiting.remove(msg.callback);
            }
        }
    }

    @Override
    public void callAsync(final APIRequest req, final APIResponseHandler handler) {
        // Each call gets a new thread that runs the blocking call, and the handler runs on that
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.handle(call(req));
            }
        }).start();
    }

    @Override
    public void close() {
        // onClose completes nothing, so calls still waiting run to their own timeout.
        socket.close();
    }
}

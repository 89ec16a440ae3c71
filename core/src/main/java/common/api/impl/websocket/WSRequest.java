/*
 * Carries one request as public fields that Gson writes and reads as the WebSocket JSON message,
 * and answers the APIRequest getters straight from them. WSClient copies an APIRequest into these
 * fields and adds a callback id that the reply echoes.
 */
package common.api.impl.websocket;

import common.api.APIRequest;

import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;

/**
 * Request carried by one JSON message. Its public fields are the message; conn and the attributes
 * are not sent.
 */
public class WSRequest extends APIRequest {

    public String resource;
    public String method;
    public String content;
    public String callback;
    /**
     * The three maps start empty, so a request built in code can be filled with put before it is
     * sent.
     */
    public Map<String, String> params = new HashMap<>();
    public Map<String, String> headers = new HashMap<>();
    public Map<String, String> connectionData = new HashMap<>();

    /**
     * The connection the message came on, set by WSServer.
     */
    public transient WebSocket conn;
    /**
     * Gson skips transient fields, so attributes stay on the side that holds this object.
     */
    private transient Map<String, Object> attributes = new HashMap<>();

    @Override
    public String getResource() {
        return resource;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getParams(String name) {
        return params.get(name);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void putAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void putConnectionData(String key, String value) {
        // Unlike attributes, connection data goes into the JSON message.
        connectionData.put(key, value);
    }

    @Override
    public String getConnectionData(String key) {
        return connectionData.get(key);
    }

    @Override
    public Map<String, String> getConnectionData() {
        return connectionData;
    }

    @Override
    public String getCallback() {
        return callback;
    }

    @Override
    public String getClientIP() {
        // Needs conn, which only WSServer sets; a request built by a client has none.
        return conn.getRemoteSocketAddress().getAddress().getHostAddress();
    }
}

/*
 * Serves the API over a WebSocket server. Each text message becomes an APIRequest, through the
 * input converter if one is set or else by parsing it as a WSRequest. The request is routed
 * through an optional before-request hook, then the container's action handler or the default
 * handler. Answers go back through a WSResponder, which also runs the after-request hook and the
 * output converter, so those two fields are public. setConfiguration() builds the underlying
 * server and start() only launches it, so the calls must come in that order with a container set.
 * startRandomPort() instead tries ports until one starts.
 */
package common.api.impl.websocket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIOutputConverter;
import common.api.APIRequest;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;
import common.utils.GsonUTCDateAdapter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Simple web socket server.
 */
public class WSServer implements APIServer{
    
    /**
     * Pairs the connection with the raw message text for a custom input converter.
     */
    public static class WSInput{
        public WebSocket ws;
        public String message;
        
        public WSInput(WebSocket ws, String msg){
            this.ws = ws;
            this.message = msg;
        }
    }
    
    private static final Logger PROFILER = Logger.getLogger("profiler");
    protected final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, GsonUTCDateAdapter.getInstance()).create();
    
    /**
     * Required before starting; onMessage resolves every request's action handler through it.
     */
    public APIContainer container = null;
    
    
    protected String host = null;
    protected int port = 0;
    private WebSocketServer wsServer = null;
    
    private APIActionHandler beforeRequest = null;
    /**
     * Public because WSResponder reads afterRequest and outputConverter when it answers.
     */
    public APIRespActionHandler afterRequest = null;
    private APIActionHandler defaultHandler = null;
    
    private APIInputConverter inputConverter = null;
    public APIOutputConverter outputConverter = null;
    
    /**
     * Milliseconds that onMessage sleeps after an action handler returns without answering; 10000
     * by default.
     */
    private Long timeout;
    
    private String name;
    
    public WSServer(String _name){
        // Replaced by setDefaultHandler; the built-in one answers NOT_FOUND.
        defaultHandler = new APIActionHandler(){
            @Override
            public void handle(APIRequest request, APIResponder responder) {
                responder.respond(new APIResponse<>(APIStatus.NOT_FOUND, "No handler for this resource / action."));
            }
        };
        
        timeout = 10000L;
    }

    private void setupServer() {
        try {
            WSServer self = this;
            // Bind address errors are only printed, leaving wsServer null, which start() and
            // startRandomPort() then report.
            wsServer = new WebSocketServer(new InetSocketAddress(InetAddress.getByName(host), port)) {
                
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    PROFILER.info("Receive handshake from " + conn.getRemoteSocketAddress());
                }

                @Override
                public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                    PROFILER.info("Close connection from " + conn.getRemoteSocketAddress());
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                    APIRequest req = null;
                    
                    try {
                        // A message that fails to convert or parse is logged and dropped without a
                        // reply.
                        req = inputConverter != null ? 
                                inputConverter.convert(new WSInput(conn, message)) :
                                        gson.fromJson(message, WSRequest.class);
                        
                    } catch (Exception ex) {
                        PROFILER.error(ex.getMessage(), ex);
                    }
                                        
                    if (req == null) {
                        return;
                    }

                    // A WSRequest keeps its own connection reference, and every request also gets
                    // it as the wsConnection attribute.
                    if (req instanceof WSRequest) {
                        ((WSRequest) req).conn = conn;
                    }

                    req.putAttribute("wsConnection", conn);
                    // Nanosecond start time that WSResponder reads for the X-Execution-Time
                    // header.
                    req.putAttribute("startTime", System.nanoTime());

                    WSResponder wsapiResponder = new WSResponder(conn, self, req);

                    if (beforeRequest != null) {
                        beforeRequest.handle(req, wsapiResponder);

                        // If the before-request hook answered, the responder is spent and routing
                        // stops.
                        if (!wsapiResponder.isProcessing()) {
                            return;
                        }
                    }
                    
                    APIActionHandler actionHandler = container.getActionHandler(req);
                    if (actionHandler == null) {
                        // The default handler is not followed by a timeout wait.
                        self.defaultHandler.handle(req, wsapiResponder);
                        return;
                    }

                    actionHandler.handle(req, wsapiResponder);

                    // The thread sleeps the full timeout in one go, even if the handler answers
                    // early, and then sends a timeout error only if the request is still
                    // unanswered. An interrupt just ends the sleep early.
                    if (wsapiResponder.isProcessing()) {
                        try {
                            Thread.sleep(getTimeout());
                        } catch (InterruptedException ex) {}
                        
                        if(wsapiResponder.isProcessing()){
                            wsapiResponder.respond(new APIResponse<>(APIStatus.ERROR, "Request timeout."));
                        }
                    }
                }

                @Override
                public void onError(WebSocket conn, Exception ex) {
                    PROFILER.error(ex.getMessage(), ex);
                    ex.printStackTrace();
                }

            };
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            wsServer = null;
        }
    }

    @Override
    public void start() throws IOException {
        // wsServer is non-null only after setConfiguration() has resolved the host.
        if (wsServer == null) {
            throw new IOException("Must set address(host:port) before start server");
        }

        if (container == null) {
            throw new IOException("Must init container before start server.");
        }

        System.out.println("[Web Socket API Server] Start new instance at " + host + ":" + port);
        
        wsServer.start();
    }
    
    @Override
    public int startRandomPort() {
         if (container == null) {
            new IOException("Must init container before start server.").printStackTrace();
            return 0;
        }

        // An unset host defaults to all interfaces.
        if (host == null) {
            host = "0.0.0.0";
        }

        while(true){
            try{
                // Ports fall in 10000 to 64999; for example, Math.random() of 0.5 gives 10000 +
                // 27500 = 37500.
                port = 10000 + (int)(Math.random()*55000);

                // A fresh server is built for each attempt. An unresolvable host leaves it null
                // and ends with 0, while any exception from start picks another port, with no
                // limit on retries.
                setupServer();
                if (wsServer == null) {
                    return 0;
                }
                wsServer.start();
                
                System.out.println("[Web Socket API Server] Start new instance at " + host + ":" + port);

                return port;
            }catch(Exception ex){}
        }        
    }

    @Override
    public void setConfiguration(String host, int port) {
        this.host = host;
        this.port = port;
        // The underlying server is built here, so start() fails unless this ran first; calling it
        // again replaces the server object.
        setupServer();
    }
    
    @Override
    public void setContainer(APIContainer container) {
        this.container = container;
    }

    @Override
    public void setBeforeRequest(APIActionHandler actionHandler) {
        beforeRequest = actionHandler;
    }

    @Override
    public void setDefaultHandler(APIActionHandler actionHandler) {
        defaultHandler = actionHandler;
    }
    
    @Override
    public void setAfterRequest(APIRespActionHandler actionHandler) {
        afterRequest = actionHandler;
    }

    @Override
    public void setInputConverter(APIInputConverter converter) {
        inputConverter = converter;
    }

    @Override
    public void setTimeout(Long time) {
        timeout = time;
    }

    @Override
    public Long getTimeout() {
        return timeout;
    }
}

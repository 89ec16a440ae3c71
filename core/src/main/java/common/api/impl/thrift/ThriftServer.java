/*
 * Serves the API over Thrift: one shared processor wraps each incoming Thrift APIRequest as a
 * ThriftAPIRequest. It passes the request through an optional before-request hook, then the
 * container's action handler or a fallback. It returns the Thrift APIResponse that a
 * ThriftResponder has collected. A handler may answer later from another thread, so call() polls
 * the responder until the configurable timeout runs out and then substitutes a timeout error. An
 * optional after-request hook sees a converted copy of the result before the execution time is
 * stamped into the headers. Hooks, container and timeout are plain fields read on each call, while
 * start() needs a port from setConfiguration().
 */
package common.api.impl.thrift;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIServer;
import common.api.APIStatus;
import common.utils.GsonUTCDateAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.server.TThreadPoolServer;

public class ThriftServer implements APIServer {

    /**
     * Shared serializer for response content; Date values are written through GsonUTCDateAdapter.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, GsonUTCDateAdapter.getInstance()).create();

    /**
     * Collects one Thrift APIResponse; resp stays null until a respond method runs, which is how
     * call() detects whether a handler has answered. Each respond method fills a local response
     * and sets resp last, so call() never sees one half built.
     */
    private static class ThriftResponder implements APIResponder {

        /**
         * Set to null at the end of call(), after genExecutionTime has read the request's start
         * attributes.
         */
        common.api.APIRequest req;
        public volatile APIResponse resp;

        public ThriftResponder(common.api.APIRequest req) {
            this.req = req;
            resp = null;
        }

        /**
         * Needs resp set and the startTime / startTimeNanos attributes that call() stores. Whole
         * milliseconds come from the wall clock and the fraction from the nano clock: ns
         * 12,345,678 gives 12345 µs, % 1000 gives 345, and / 1000.0 gives 0.345, so with ms 12 the
         * header reads 12.345 ms.
         */
        public void genExecutionTime() {
            long ms = System.currentTimeMillis() - (Long) req.getAttribute("startTime");
            long ns = System.nanoTime() - (Long) req.getAttribute("startTimeNanos");
            resp.putToHeaders("X-Execution-Time", ms + (ns / 1000 % 1000 / 1000.0) + " ms");
        }

        @Override
        public void respond(common.api.APIResponse apiResp) {
            APIResponse resp = new APIResponse();
            // Status is matched between the two enums by numeric value.
            resp.setStatus(Status.findByValue(apiResp.getStatus().value));
            resp.setCode(apiResp.code);
            resp.setMessage(apiResp.getMessage());
            // Content travels to the client as a JSON string.
            resp.setContent(GSON.toJson(apiResp.getContent()));
            resp.setHeaders(apiResp.getHeaders());
            resp.putToHeaders("X-Response-Type", "APIResponse");
            // total is optional in the Thrift struct and is copied only when present.
            if (apiResp.total != null) {
                resp.setTotal(apiResp.total);
            }
            // The request's connection data is echoed back by each respond variant.
            resp.setPermanentData(req.getConnectionData());
            this.resp = resp;
        }

        @Override
        public void respondText(String text) {
            APIResponse resp = new APIResponse();
            resp.setStatus(Status.OK);
            resp.setContent(text);
            resp.setPermanentData(req.getConnectionData());
            resp.putToHeaders("X-Response-Type", "Text");
            this.resp = resp;
        }

        @Override
        public void respondText(String text, Map<String, String> headers) {
            APIResponse resp = new APIResponse();
            resp.setStatus(Status.OK);
            resp.setContent(text);
            resp.setPermanentData(req.getConnectionData());
            if (headers != null) {
                Set<Map.Entry<String, String>> entrySet = headers.entrySet();

                for (Map.Entry<String, String> entry : entrySet) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    // Entries with a null key or value are skipped rather than put into the header
                    // map.
                    if (key != null && value != null) {
                        resp.putToHeaders(entry.getKey(), entry.getValue());
                    }
                }
            }
            this.resp = resp;

        }

        @Override
        public void respondJSON(Object jsonObj) {
            APIResponse resp = new APIResponse();
            resp.setStatus(Status.OK);
            resp.setContent(GSON.toJson(jsonObj));
            resp.setPermanentData(req.getConnectionData());
            resp.putToHeaders("X-Response-Type", "JSON");
            this.resp = resp;
        }
    }
    
    /**
     * Milliseconds call() waits for a late answer; 5000 by default, and 0 or less turns waiting
     * off.
     */
    Long timeout; 
    NThriftServer server;
    APIContainer container;
    int port;
    String host;

    APIActionHandler beforeRequestHandler = null;
    APIRespActionHandler afterRequestHandler = null;
    APIActionHandler defaultHandler = null;
    
    APIInputConverter inputConverter = null;    
    /**
     * Built once in the constructor and handed to each NThriftServer that start() or
     * startRandomPort() creates.
     */
    APIService.Processor processor;
    
    private String name;

    public ThriftServer(String _name) {
        name = _name;
        processor = new APIService.Processor<>(new APIService.Iface() {
            @Override
            public APIResponse call(APIRequest request) throws TException {

                ThriftAPIRequest req = new ThriftAPIRequest(request);
                req.putAttribute("startTime", System.currentTimeMillis());
                req.putAttribute("startTimeNanos", System.nanoTime());

                // The action handler is looked up before the before-request hook runs. With no
                // container, each request falls to the default handler or to NOT_FOUND.
                APIActionHandler actionHandler = container != null ? container.getActionHandler(req) : null;

                ThriftResponder responder = new ThriftResponder(req);

                if (beforeRequestHandler != null) {
                    beforeRequestHandler.handle(req, responder);
                }

                // A non-null resp means the before-request hook already answered, so routing is
                // skipped.
                if (responder.resp == null) {
                    if (actionHandler != null) {
                        actionHandler.handle(req, responder);
                    } else {
                        if (defaultHandler != null) {
                            defaultHandler.handle(req, responder);
                        } else {
                            // Set directly on the field, so this answer carries no connection data
                            // or content.
                            responder.resp = new APIResponse();
                            responder.resp.status = Status.NOT_FOUND;
                            responder.resp.message = "Resource & method not found.";
                        }
                    }
                }

                // wait counts sleep time in 5 ms steps, so the default 5000 ms timeout allows up
                // to 1000 polls. Time spent outside the sleeps is not counted.
                int wait = 0;

                // wait for an asynchronous handler to respond, up to the timeout
                if (responder.resp == null && timeout > 0) {
                    while (responder.resp == null && wait < timeout) {
                        wait += 5;
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ex) {
                            // The interrupt flag is restored and waiting stops, so an unanswered
                            // request gets the Timeout error below.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                    if (responder.resp == null) {
                        responder.resp = new APIResponse();
                        responder.resp.status = Status.ERROR;
                        responder.resp.message = "Timeout";
                    }
                }

                // The hook gets a common APIResponse rebuilt from the Thrift one, with the status
                // matched by enum name and the content string wrapped as a one-element list. It
                // also gets the responder, and any respond call it makes replaces resp, which is
                // what gets returned.
                if (afterRequestHandler != null) {
                    afterRequestHandler.handle(req, responder, 
                            new common.api.APIResponse<>(APIStatus.valueOf(responder.resp.status.toString()), 
                                    responder.resp.message,
                                    Arrays.asList(responder.resp.content)));
                }

                // Order matters: genExecutionTime reads req's attributes, so it runs before
                // req.clean() and before req is cleared.
                responder.genExecutionTime();
                req.clean();
                responder.req = null;

                return responder.resp;
            }

        });
        
        timeout = 5000L;
    }

    @Override
    public void setConfiguration(String host, int port) {
        // Only stored; the Thrift server is built later in start().
        this.host = host;
        this.port = port;
    }

    @Override
    public void setContainer(APIContainer container) {
        this.container = container;

    }

    @Override
    public void start() throws IOException {

        // Port 0 means not configured; startRandomPort() covers the case of letting the server
        // choose.
        if (port == 0) {
            throw new IOException("[Thrift Server - " + name + "] Must config <port> before start server.");
        }

        // Each start builds a new NThriftServer that plugs in the shared processor.
        server = new NThriftServer("Thrift API Service - " + name, "Thrift API Service Thread", host, port, 20, 10 * 1024) {
            @Override
            public void applyProcessor(TThreadPoolServer.Args args) {
                args.processor(processor);
            }
        };

        try {
            server.startThriftServer();
        } catch (InterruptedException ex) {
            throw new IOException("Server thread is interrupted.");
        }
    }

    @Override
    public int startRandomPort() {

        // Port 0 is passed through, and the port the started server reports is returned. An
        // interrupted start is retried with a fresh server, so the loop ends only when a start
        // returns.
        while (true) {
            server = new NThriftServer("Thrift API Service - " + name, "Thrift API Service Thread", host, 0, 20, 10 * 1024) {
                @Override
                public void applyProcessor(TThreadPoolServer.Args args) {
                    args.processor(processor);
                }
            };

            try {
                server.startThriftServer();
                return server.port;
            } catch (InterruptedException ex) {
            }
        }
    }

    @Override
    public void setBeforeRequest(APIActionHandler actionHandler) {
        beforeRequestHandler = actionHandler;
    }

    @Override
    public void setAfterRequest(APIRespActionHandler actionHandler) {
        afterRequestHandler = actionHandler;
    }

    @Override
    public void setDefaultHandler(APIActionHandler actionHandler) {
        defaultHandler = actionHandler;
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

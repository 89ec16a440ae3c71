/*
 * Runs an HTTP server on simpleframework and sends each request to the handler a SimpleContainer
 * picks for its path and method. setConfiguration, or at least a host, must be set first. start
 * binds the configured address, while startRandomPort keeps drawing ports until one binds. handle
 * stamps start times on the request, wraps it and runs the handler on the server's thread. A
 * shared ProcessState tells whether the handler has answered; if it has not, a timer thread sends
 * a timeout message after the set number of milliseconds.
 */
package common.simple.http;

import com.google.gson.Gson;

import common.simple.router.SimpleContainer;
import common.utils.GsonUtils;
import common.utils.ProcessState;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

public class HTTPSimpleServer implements Container {
    String host = null;
    int port = 0;
    InetSocketAddress address = null;
    Connection connection;
    SimpleContainer container = null;
    private final Gson GSON;
    private final String name;
    public long timeout;

    public HTTPSimpleServer(String serverName){
        this.name = serverName;
        // The default answer timeout is 10 seconds; a value of zero or less turns the timer off.
        this.timeout = 10000;
        this.GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
    }

    public void setTimeout(long time){
        this.timeout = time;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setConfiguration(String host, int port){
        this.host = host;
        this.port = port;
        this.address = new InetSocketAddress(host, port);
    }

    public void setContainer(SimpleContainer container){
        this.container = container;
    }

    public void start() throws IOException {
        if (this.address == null){
            // Fails before binding when setConfiguration was never called.
            throw new IOException("[HTTP Simple Server - " + name + "] Must init address(host:port) before start server.");
        }
        Server server = new ContainerServer(this, 64, 128);
        connection = new SocketConnection(server);
        connection.connect(this.address);
        System.out.println("[HTTP Simple Server - " + name + "] Start new instance at " + host + ":" + port);
    }

    public int startRandomPort(){
        if (host == null){
            // Without a host, the error is printed and 0 is returned instead of a port.
            new Exception("[HTTP Simple Server - "+name+"] Must init 'host' before start server.").printStackTrace();
            return 0;
        }
        // Ports fall between 10000 and 64999, since the random part runs from 0 to 54999.
        int port = 10000 + (int)(Math.random() * 55000);
        while (true){
            try {
                this.address = new InetSocketAddress(host, port);
                Server server = new ContainerServer(this);
                connection = new SocketConnection(server);
                connection.connect(this.address);
                break;
            } catch (IOException ignore) {
                // port unavailable, release this try and take another one
                try {
                    // Closes whatever the failed try opened before a new port is drawn; the loop
                    // keeps trying until a bind succeeds.
                    if (connection != null) connection.close();
                } catch (IOException e) {}
                port = 10000 + (int)(Math.random() * 55000);
            }
        }
        System.out.println("[HTTP Simple Server - " + name + "] Start new instance at " + host + ":" + port);
        return port;
    }

    @Override
    public void handle(Request req, Response resp) {
        try{
            long start = System.currentTimeMillis();
            // HTTPSimpleResponder reads both attributes back to compute its execution time header.
            req.getAttributes().put("startTime", start);
            req.getAttributes().put("startTimeNanos", System.nanoTime());
            HTTPSimpleRequest request = new HTTPSimpleRequest(req, resp);
            HTTPSimpleRequestHandler simpleHandler = container.getHandler(request);
            ProcessState state = new ProcessState();
            state.isProcessing = true;
            HTTPSimpleResponder responder = new HTTPSimpleResponder(state, request, resp, start);
            if (simpleHandler != null){
                if (state.isProcessing) {
                    simpleHandler.handle(request, responder);
                }
                // When the handler returned without answering, as when it replies later from
                // another thread, the timer starts. After timeout ms the flag is checked again,
                // and only a request still unanswered gets the timeout message and a closed
                // response.
                if (state.isProcessing && timeout > 0){
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                Thread.sleep(timeout);
                                if (state.isProcessing) {
                                    responder.respond("Request timeout. Try again later.");
                                    try {
                                        resp.close();
                                    } catch (IOException ignore) {}
                                }
                            } catch (InterruptedException ignore){}
                        }
                    });
                    thread.start();
                } else if (!state.isProcessing) {
                    // with no timeout an unanswered response stays open for a later answer
                    try {
                        // The handler already answered on this thread, so the response is closed
                        // here.
                        resp.close();
                    } catch (IOException ignore) {}
                }
            } else {
                // A path with no route, and no root handler for the method, gets a 404.
                resp.setStatus(Status.NOT_FOUND);
                try {
                    resp.close();
                } catch (IOException ignore) {}
            }
        } catch (Exception ex){
            ex.printStackTrace();
            try {
                resp.close();
            } catch (IOException ignore) {}
        }
    }
}

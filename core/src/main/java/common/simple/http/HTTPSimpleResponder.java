/*
 * Writes the single answer for one request. It shares a ProcessState with the server so that the
 * handler's reply and the timeout reply cannot both go out.
 */
package common.simple.http;

import common.utils.ProcessState;

import java.io.IOException;
import java.io.OutputStream;

import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class HTTPSimpleResponder {
    ProcessState state;
    Response resp;
    HTTPSimpleRequest request;
    long start;

    public HTTPSimpleResponder(ProcessState _state, HTTPSimpleRequest _request, Response _resp, long _start){
        this.state = _state;
        this.request = _request;
        this.resp = _resp;
        this.start = _start;
    }

    public void initResponse(){
        state.isProcessing = false;
        resp.setStatus(Status.OK);
        long ms = System.currentTimeMillis() - (long)request.getAttribute("startTime");
        long ns = System.nanoTime() - (long)request.getAttribute("startTimeNanos");
        // Relies on the start attributes the server puts on the request. The fraction is the
        // microsecond part: 12 ms and 12,345,678 ns elapsed give 345, then 0.345, so the header
        // reads 12.345 ms.
        resp.setValue("X-Execution-Time", ms + (ns/1000%1000) / 1000.0 + " ms");
    }

    public synchronized void respond(String data){
        // Because respond is synchronized and initResponse clears the flag, only the first call
        // writes a body.
        if (!state.isProcessing)
            return;
        try {
            initResponse();
            byte[] b = data.getBytes();
            try (OutputStream os = this.resp.getOutputStream()) {
                os.write(b);
            }
        } catch (IOException ex){
            ex.printStackTrace();
        }
    }
}

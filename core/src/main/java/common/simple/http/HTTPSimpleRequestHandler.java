/*
 * Callback a route runs with the request and its responder to answer it.
 */
package common.simple.http;

public interface HTTPSimpleRequestHandler {
    public void handle(HTTPSimpleRequest request, HTTPSimpleResponder responder);
}

/*
 * Callback contract that receives a request together with the responder used to write its reply.
 */
package common.web.http;

public interface HTTPRequestHandler {

  public void handle(final HTTPRequest request, final HTTPResponder responder);
}

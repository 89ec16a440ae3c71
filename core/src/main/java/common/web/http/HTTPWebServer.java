/*
 * Dispatches each request through routing, an optional password gate and the chosen handler. The
 * container picks a handler, and the default handler is used when it finds none. The before-hook
 * runs, then the gate checks the sht cookie or a submitted password, then the handler and
 * after-hook run. A ProcessState shared with the HTTPResponder records whether the response is
 * still open. When a timeout is set, a background thread answers with a timeout message if nothing
 * has closed the request by then. setContainer must be called before the first request, because
 * handle calls the container without a null check.
 */
package common.web.http;

import common.simple.http.HTTPSimpleServer;
import common.utils.ProcessState;
import common.utils.SUtils;
import common.web.router.HTTPContainer;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class HTTPWebServer extends HTTPSimpleServer {

  /**
   * Hooks that run around every routed request; a null hook is skipped.
   */
  HTTPRequestHandler beforeRequestHandler = null;
  HTTPRequestHandler afterRequestHandler = null;
  HTTPRequestHandler defaultHandler = null;

  HTTPContainer container = null;

  public HTTPWebServer(String serverName) {
    super(serverName);
  }


  private String htPasswd;

  private boolean isHtPasswd = false;

  // random tokens handed out as the "sht" cookie on login
  private final Set<String> authTokens = ConcurrentHashMap.newKeySet();

  /**
   * Turns the password gate on for all later requests; no method here turns it off again.
   */
  public void initHtpasswd(String _htPasswd) {
    htPasswd = _htPasswd;
    isHtPasswd = true;
  }

  public void setBeforeRequest(HTTPRequestHandler actionHandler) {
    beforeRequestHandler = actionHandler;
  }

  public void setAfterRequest(HTTPRequestHandler actionHandler) {
    afterRequestHandler = actionHandler;
  }

  public void setDefaultHandler(HTTPRequestHandler actionHandler) {
    defaultHandler = actionHandler;
  }

  public void setContainer(HTTPContainer container) {
    this.container = container;
  }

  @Override
  public void handle(final Request req, final Response resp) {
    try {
      
      long start = System.currentTimeMillis();
      // The start times go into the request attributes so later code can read them; the
      // millisecond value is also passed to the responder.
      req.getAttributes().put("startTime", start);
      req.getAttributes().put("startTimeNanos", System.nanoTime());
      
      final HTTPRequest request = new HTTPRequest(req, resp);
      HTTPRequestHandler handler = this.container.getHandler(request);

      final ProcessState state = new ProcessState();
      state.isProcessing = true;

      final HTTPResponder responder = new HTTPResponder(state, request, resp, start);
      
      if (handler == null) {
        handler = defaultHandler;
      }
      
      if (handler != null) {
        if (beforeRequestHandler != null) {
          // The before-hook runs ahead of the password check, so it also sees requests the gate
          // then turns away.
          beforeRequestHandler.handle(request, responder);
        }

        if (isHtPasswd) {
          final Cookie cookie = req.getCookie("sht");
          if (cookie == null || !authTokens.contains(cookie.getValue())) {
            String password = req.getParameter("password");
            // With no password yet, the response is a page that asks for one in the browser and
            // posts it back as the password parameter. Clearing isProcessing keeps the handler
            // from running.
            if (password == null || password.isEmpty()) {
              String form = "<form id=\"frmAuth\" method=\"POST\">\n<input id=\"password\" name=\"password\" type=\"hidden\" />\n</form>\n<script>\nvar password = prompt('Please Log in. Password:','') \nif (password!=''){\ndocument.getElementById(\"password\").value= password\ndocument.getElementById(\"frmAuth\").submit()}\n</script>\n";
              if (responder.gzip) {
                responder.putGzipUTF8Content(form);
              } else {
                responder.putUTF8Content(form);
              }
              state.isProcessing = false;
              resp.close();
            }else{
              // The stored and submitted passwords are compared through their MD5 digests.
              if (!SUtils.md5(htPasswd).equals(SUtils.md5(password))){
                responder.putContent("Permision deny");
                state.isProcessing = false;
                resp.close();
              } else {
                // On a match, a random token is remembered and set as the cookie. isProcessing
                // stays true, so this same request goes on to the handler.
                String token = UUID.randomUUID().toString();
                authTokens.add(token);
                // The cookie domain keeps only the last two dot-separated labels of Host:
                // a.b.example.com becomes example.com, and a host with one dot or none is kept as
                // is.
                String host = req.getValue("Host");
                // strip subdomains so the cookie covers the parent domain
                responder.setCookie("sht", token, host == null ? null : host.replaceAll(".*\\.(?=.*\\.)", ""), 108000);
              }
            }
          }
        }


        // The handler and after-hook run only if the gate did not close the response.
        if (state.isProcessing) {
          handler.handle(request, responder);
          if (afterRequestHandler != null) {
            afterRequestHandler.handle(request, responder);
          }
        }

        // timeout is inherited; a positive value turns on the watchdog thread.
        if (state.isProcessing && timeout > 0) {

          // A redirect is closed at once and marked done, so the watchdog later finds nothing to
          // do.
          if (Status.FOUND.equals(resp.getStatus())) {
            state.isProcessing = false;
            resp.close();
          }

          // The thread sleeps timeout milliseconds and then answers only if isProcessing is still
          // set, so the watchdog depends on that flag being cleared in time.
          Thread thread = new Thread(new Runnable() {
            public void run() {
              try {

                Thread.sleep(timeout);
                if (state.isProcessing) {
                  responder.respond("Request timeout. Try again later.");
                  try {
                    resp.close();
                  } catch (IOException ex) {
                    ex.printStackTrace();
                  }
                }
              } catch (InterruptedException ex) {
                ex.printStackTrace();
              }
            }
          });
          thread.start();
        } else if (!state.isProcessing || Status.FOUND.equals(resp.getStatus())) {
          // with no timeout an unanswered response stays open for a later answer
          try {
            resp.close();
          } catch (IOException ex) {
          }
        }

      } else {
        // The request gets a 404 when neither a route nor a default handler matches.
        resp.setStatus(Status.NOT_FOUND);
        try {
          resp.close();
        } catch (IOException ex) {
        }
      }

    } catch (Exception ex) {
      // After any failure the response is closed, and an error from the close itself is ignored.
      ex.printStackTrace();
      try {
        resp.close();
      } catch (IOException e) {

      }
    }

  }
}

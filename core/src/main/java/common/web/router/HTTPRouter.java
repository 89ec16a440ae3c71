/*
 * One node of the routing tree, holding literal children keyed by lowercased segment, variable
 * children keyed by variable name, and handlers keyed by HTTP method name.
 */
package common.web.router;

import com.google.gson.Gson;

import common.web.http.HTTPRequestHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPRouter {

  public final String segment;
  public final Map<String, HTTPRouter> route;
  public final Map<String, HTTPRouter> varSegments;
  public Map<String, HTTPRequestHandler> handlers;

  public HTTPRouter(String seg) {
    this.segment = seg;
    route = new ConcurrentHashMap<>();
    varSegments = new ConcurrentHashMap<>();
    handlers = new HashMap<>();
  }

  public HTTPRequestHandler getHandler(String method) {
    return this.handlers.get(method);
  }

  public String toString() {
    // Serializes the node and its whole subtree through Gson; the container's debug tracing prints
    // it.
    return new Gson().toJson(this);
  }
}

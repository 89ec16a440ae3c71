/*
 * One node of the route tree. route holds children for literal segments, and varSegments holds
 * children for variable segments, keyed by variable name. handlers maps each HTTP method, matched
 * by exact key, to its handler.
 */
package common.simple.router;

import com.google.gson.Gson;

import common.simple.http.HTTPSimpleRequestHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleRouter {
    public final String segment;
    public final Map<String, SimpleRouter> route;
    public final Map<String, SimpleRouter> varSegments;
    public Map<String, HTTPSimpleRequestHandler> handlers;

    public SimpleRouter(String seg){
        this.segment = seg;
        this.route = new ConcurrentHashMap<>();
        this.varSegments = new ConcurrentHashMap<>();
        this.handlers = new HashMap<>();
    }
    public HTTPSimpleRequestHandler getHandler(String method){
        return handlers.get(method);
    }
    @Override
    public String toString(){
        // Serializes the node with Gson, including its whole subtree.
        return new Gson().toJson(this);
    }
}

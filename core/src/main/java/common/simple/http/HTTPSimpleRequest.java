/*
 * Wraps one simpleframework request and its response for handlers. It gives access to the path,
 * method, headers, query parameters, body, cookies and request attributes, plus a map of path
 * variables. The router fills that map through putVar while matching the path, and handlers read
 * it with getVar. Cookies are read from the request but written to the response, so a value set
 * with putConnectionData reaches the client only with that response.
 */
package common.simple.http;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.http.Address;
import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class HTTPSimpleRequest {
    private final Request req;
    private final Response resp;
    /**
     * Path variables bound by the router, keyed by lowercased name; a later putVar with the same
     * name replaces the earlier value.
     */
    private Map<String, String> vars;

    public HTTPSimpleRequest(Request _req, Response _resp){
        this.req = _req;
        this.resp = _resp;
        this.vars = new HashMap<>();
    }

    public void putVar(String name, String value){
        vars.put(name.toLowerCase(), value);
    }
    public String getVar(String name){
        // Names are kept lowercased, so a variable reads back by its name in any case.
        name = name.toLowerCase();
        return vars.get(name);
    }
    public String getResource(){
        Address adr = req.getAddress();
        // Returns only the path part of the address, so the query string plays no part in routing.
        return adr.getPath().toString();
    }
    public String getMethod(){
        return req.getMethod();
    }
    public String getHeader(String name){
        return req.getValue(name);
    }
    public String getParams(String query){
        return req.getParameter(query);
    }
    public Map<String, String> getParams(){
        return req.getQuery();
    }
    public String getContent() {
        try {
            return req.getContent();
        } catch (IOException ex){
            ex.printStackTrace();
            // A body that cannot be read yields null rather than an exception.
            return null;
        }
    }
    public void putAttribute(String name, Object value){
        req.getAttributes().put(name, value);
    }
    public Object getAttribute(String name){
        return req.getAttribute(name);
    }

    public void putConnectionData(String name, String value){
        resp.setCookie(name, value);
    }
    public String getConnectionData(String name){
        Cookie cookie = req.getCookie(name);
        if (cookie == null)
            return null;
        return cookie.getValue();
    }

    public Map<String, String> getHeaders(){
        Map<String, String> map = new HashMap<>();
        List<String> names = req.getNames();
        for (String name : names){
            String value = req.getValue(name);
            // Names that have no value are left out of the map.
            if (value != null)
                map.put(name, value);
        }
        return map;
    }

    public Map<String, String> getConnectionData(){
        Map<String, String> map = new HashMap<>();
        List<Cookie> cookies = req.getCookies();
        for (Cookie c : cookies){
            map.put(c.getName(), c.getValue());
        }
        return map;
    }

    public String getClientIP(){
        String ipStr = this.req.getValue("X-Forwarded-For");
        // The forwarded header is returned exactly as sent; only when it is absent does the
        // socket's peer address answer.
        if (ipStr != null)
            return ipStr;
        return req.getClientAddress().getHostString();
    }
}

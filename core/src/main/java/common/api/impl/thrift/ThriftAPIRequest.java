/*
 * Adapts the package's APIRequest to common.api.APIRequest: resource, method, params, headers,
 * content and connection data are read from the wrapped request, while attributes live in a local
 * map. Single-key lookups return null when the wrapped map is null, and connection data writes go
 * into the wrapped request's permanent data.
 */
package common.api.impl.thrift;

import java.util.HashMap;
import java.util.Map;

public class ThriftAPIRequest extends common.api.APIRequest {
    
    Map<String, Object> attrs;
    
    /**
     * The package-local APIRequest, not common.api.APIRequest, which the extends clause names in
     * full.
     */
    APIRequest req;

 
    public ThriftAPIRequest(APIRequest req) {
        this.req = req;
    }

    /**
     * After clean, every method that reads req throws NullPointerException, so call it only once
     * the request is finished.
     */
    public void clean() {
        req = null;
        attrs = null;
    }

    @Override
    public String getResource() {
        return req.getResource();
    }

    @Override
    public String getMethod() {
        return req.getMethod();
    }
    
    @Override
    public String getParams(String query) {
        Map<String, String> params = req.getParams();
        if (params == null) return null;
        return params.get(query);
    }
    
    @Override
    public Map<String, String> getParams() {
        return req.getParams();
    }

    @Override
    public String getHeader(String name) {
        Map<String, String> header = req.getHeaders();
        if (header == null) return null;
        return header.get(name);
    }

    @Override
    public Map<String, String> getHeaders() {
        return req.getHeaders();
    }

    @Override
    public String getContent() {
        return req.getContent();
    }

    @Override
    public void putAttribute(String name, Object value) {
        // Created on the first put; until then getAttribute returns null for every name.
        if (attrs == null) {
            attrs = new HashMap<>();
        }
        attrs.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        if (attrs == null) return null;
        return attrs.get(name);
    }

    @Override
    public void putConnectionData(String name, String value) {
        req.putToPermanentData(name, value);
    }

    @Override
    public String getConnectionData(String name) {
        Map<String, String> permanentData = req.getPermanentData();
        if (permanentData == null) return null;
        return permanentData.get(name);
    }

    @Override
    public Map<String, String> getConnectionData() {
        return req.getPermanentData();
    }

    @Override
    public String getClientIP() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}

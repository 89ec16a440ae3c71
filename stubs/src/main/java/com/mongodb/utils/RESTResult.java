package com.mongodb.utils;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Stand-in for the maker's REST helpers: the status, body and headers of one HTTP reply.
 */
public class RESTResult {

    public int code;
    public String body;
    public Map<String, String> headers;

    public RESTResult(int code, Gson gson) {
        this.code = code;
    }
}

package com.mongodb.utils;

import java.util.Map;

/**
 * Stand-in for the maker's REST helpers: the log record of one HTTP call.
 */
public class CallResult {

    public Map<String, String> respHeaders;
    public long responseTime;

    public CallResult(RESTResult result) {
        this.respHeaders = result.headers;
    }
}

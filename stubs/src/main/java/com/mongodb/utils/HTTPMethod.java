package com.mongodb.utils;

/**
 * Stand-in for the maker's REST helpers: the HTTP method names.
 */
public enum HTTPMethod {
    GET,
    POST,
    PUT,
    DELETE
}

package com.taldenex.devspore.http.log.fallback;

/**
 * The kind of client that sent a logged request.
 */
public enum ClientType {
    HTTP_CLIENT
}

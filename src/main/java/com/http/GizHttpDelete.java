/*
 * A DELETE request that can carry a body, because it extends HttpClient's entity-enclosing base;
 * HttpController uses it to send a JSON body with DELETE.
 */
package com.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class GizHttpDelete extends HttpEntityEnclosingRequestBase {
    public static final String METHOD_NAME = "DELETE";

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

    public GizHttpDelete(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    public GizHttpDelete(final URI uri) {
        super();
        setURI(uri);
    }

    public GizHttpDelete() {
        super();
    }
}

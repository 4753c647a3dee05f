/*
 * Stand-in for xUtils' RequestParams (not served here): a URL and its form body.
 */
package org.xutils.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RequestParams {
    private final String uri;
    private final StringBuilder body = new StringBuilder();

    public RequestParams(String uri) {
        this.uri = uri;
    }

    /**
     * Adds name=value to the form body; a null value is left out.
     */
    public void addBodyParameter(String name, String value) {
        if (value == null) {
            return;
        }
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public String getUri() {
        return uri;
    }

    public String getBody() {
        return body.toString();
    }
}

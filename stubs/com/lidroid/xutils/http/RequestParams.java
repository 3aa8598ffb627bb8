/* Stand-in for xUtils 2's RequestParams (see com.lidroid.xutils.HttpUtils): headers and query parameters. */
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final StringBuilder query = new StringBuilder();

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addQueryStringParameter(String name, String value) {
        try {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getQueryString() {
        return query.toString();
    }
}

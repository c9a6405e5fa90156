package com.lorrelin.network;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds the form-encoded strings the Volley requests send: a query string added to a GET address,
 * and the body of a form POST.
 */
public class ApiConnection {

    /**
     * Appends the pairs to url as its query, e.g. ("https://a.example/list", [page=2, q=a b]) gives
     * "https://a.example/list?page=2&q=a+b". No pairs leave url unchanged.
     */
    public static String addGetDataToUrl(String url, List<? extends NameValuePair> params) {
        String query = convertPostData(params);
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * Encodes the pairs as "name=value&name=value" in UTF-8; a null value becomes empty.
     */
    public static String convertPostData(List<? extends NameValuePair> params) {
        StringBuilder result = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (NameValuePair pair : params) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
        }
        return result.toString();
    }

    private static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}

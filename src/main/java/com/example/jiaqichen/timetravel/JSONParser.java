/*
 * Sends one HTTP request and parses the whole reply body as one JSON object. encode form-encodes
 * the parameters. For GET they go into the URL. For POST they form the body, unless an HttpEntity
 * is given; then that entity and its content type are sent instead. Any failure, from connecting
 * to parsing, is logged and becomes null, so callers need only a null check.
 */
package com.example.jiaqichen.timetravel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class JSONParser {

    // makes an HTTP request and returns the answer as JSON, or null when there is no answer
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params, HttpEntity entity) {
        HttpURLConnection conn = null;
        try {
            String query = encode(params);
            // Only an exact "GET" gets a query string, and only a non-empty one, so no bare "?" is
            // added.
            if (method.equals("GET") && !query.isEmpty()) {
                url += "?" + query;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                OutputStream out;
                if (entity != null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                    out = conn.getOutputStream();
                    entity.writeTo(out);
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    out = conn.getOutputStream();
                    out.write(query.getBytes("UTF-8"));
                }
                out.close();
            }
            // HttpURLConnection throws here for reply codes of 400 and above, and the catch turns
            // that into null, like a network failure.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8. A reply that is not a JSON object throws and also ends
            // as null.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("JSON Parser", "No answer from " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Joins the parameters as key=value pairs separated by '&', each side URL-encoded as UTF-8;
     * {"username": "a b"} gives "username=a+b". HashMap keeps no fixed order. A null value is sent
     * empty, and null params give "".
     */
    private static String encode(HashMap<String, String> params) throws Exception {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }
}

/*
 * Fetches a compressed JSON response over Volley and hands the parsed object to the caller's
 * listener. parseNetworkResponse inflates the body, decodes it as UTF-8 and builds a JSONObject. A
 * failure at any of these steps becomes a ParseError. Volley then routes a successful result
 * through deliverResponse to the success listener, and routes any error through deliverError to
 * the stored error listener.
 */
package com.dordafen.metro;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the raw Request type, so results travel as Object and are cast back to JSONObject in
 * deliverResponse.
 */
class CompressedJsonRequest extends Request {

    private final Response.Listener successListener;
    private final Response.ErrorListener errorListener;


    private final Map headers= null;
    /**
     * Evaluates to "application/json; charset=utf-8".
     */
    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");
    private final String body = null;

    @Override
    public Map getHeaders() throws AuthFailureError {
        return headers == null ? super.getHeaders() : headers;
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    /**
     * The error listener goes both to the superclass and to a field, because deliverError below
     * calls the field directly.
     */
    public CompressedJsonRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        successListener = listener;
        this.errorListener = errorListener;
        // The timeout starts at 55000 ms and allows up to 5 retries. Volley adds timeout times the
        // backoff multiplier on each retry, so with the default multiplier of 1 the waits go 55 s,
        // 110 s, 220 s and so on.
        setRetryPolicy(new DefaultRetryPolicy(55000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        try {
            // The response body is deflate-compressed JSON
            InputStream stream = new ByteArrayInputStream(response.data);
            // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data,
            // with the header, not raw deflate or gzip.
            InputStream in = new InflaterInputStream(stream);
            // The output buffer starts at 8192 bytes and grows as the inflated body needs. The
            // read buffer is copied into it one chunk at a time.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
            byte[] buffer = new byte[8192];
            try {
                // A truncated or corrupt body stops inflating and is reported as a parse error.
                for (int count; (count = in.read(buffer)) != -1;) {
                    baos.write(buffer, 0, count);
                }
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }


            // The body is decoded as UTF-8 whatever charset the response headers declare.
            String encoded = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            JSONObject obj = null;
            try {
                // Invalid JSON is reported as a parse error.
                obj = new JSONObject(encoded);
            } catch (JSONException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }


            // The cache entry is derived from the response headers, so Volley's caching follows
            // the server's cache directives.
            return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Called only from deliverResponse, once per successful request.
     */
    protected void deliverJsonResponse(JSONObject response) {
        successListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    protected void deliverResponse(Object response) {
        // Parsing only ever produces a JSONObject, so this cast holds.
        deliverJsonResponse((JSONObject) response);
    }
}

/*
 * Sends HTTP GET and multipart POST requests through HttpURLConnection and returns each outcome as
 * a Response built from a status code and a Result. The public get and post overloads wrap their
 * arguments in the private GET or POST types, which carry the URL, headers and, for POST, the body
 * bytes, and pass them to getOrPost. The async variants run the same call on a new thread per
 * request and pass the Response to an HttpCallback. encodeUrl builds GET query strings and
 * encodePostBody builds multipart bodies that use the shared boundary.
 */
package com.qualemex.app.wsgs.net;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.qualemex.app.wsgs.models.HttpCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class HttpClient {
    private static String TAG = HttpClient.class.getSimpleName();

    /**
     * getOrPost always names this value in the POST Content-Type header, so a body passed to the
     * byte[] post overloads must be built with the same boundary.
     */
    private static String strBoundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

    /**
     * Measured in seconds and used for both the connect and read timeouts; the field is not final,
     * so changing it affects every later request in the process.
     */
    public static int HTTP_TIME_OUT = 20;// 20sec

    public HttpClient() {
        // Keep-alive is switched off on very old platform versions
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            // This sets a process-wide system property, so it affects every HttpURLConnection in
            // the app, not only this client's.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * A non-2xx status gives a Response holding the status and the server's reason phrase, with no
     * body read. A 2xx status gives the parsed body and the headers. Each caught exception is
     * mapped to one of the shared Result constants, and the connection is disconnected in finally.
     */
    private Response getOrPost(Request req) {
        HttpURLConnection httpURLConnection = null;
        Response response = null;
        Log.d(TAG, "url:" + req.url);
        try {
            URL url = new URL(req.url);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(HTTP_TIME_OUT * 1000);
            httpURLConnection.setReadTimeout(HTTP_TIME_OUT * 1000);
            if (req.headers != null) {
                for (String key : req.headers.keySet()) {
                    List<String> values = req.headers.get(key);
                    for (String value : values) {
                        httpURLConnection.addRequestProperty(key, value);
                    }
                }
            }
            // This is set after the caller's headers so it replaces any User-Agent they supplied;
            // the value is the http.agent property with the class's simple name appended directly.
            httpURLConnection.setRequestProperty("User-Agent",
                    System.getProperties().getProperty("http.agent") + TAG);
            if (req instanceof POST) {
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + strBoundary);
                byte[] content = ((POST) req).body;
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                // Fixed-length streaming sends the body without buffering it, and the length must
                // match the bytes written; a null body throws here and ends as NET_COMMON_ERR.
                httpURLConnection.setFixedLengthStreamingMode(content.length);
                httpURLConnection.getOutputStream().write(content);
            }
            int respCode = httpURLConnection.getResponseCode();
            // Integer division groups status codes by hundreds, so 404 / 100 = 4; only codes 200
            // to 299 reach the body read below.
            if (respCode / 100 != 2) {
                response = new Response(respCode,
                        new Result(respCode, httpURLConnection.getResponseMessage()));
            }
            if (response == null) {
                BufferedInputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                byte[] buffer = readStream(in);
                String resp = new String(buffer);
                response = new Response(httpURLConnection.getResponseCode(), Result.parse(resp),
                        httpURLConnection.getHeaderFields());
                response.setBodyString(resp);
                Log.d(TAG, "resp:" + resp);
            }
        } catch (UnknownHostException e) {
            // UnknownHostException and SocketTimeoutException are subclasses of IOException, so
            // their catch blocks must stay above the IOException one to be reached.
            e.printStackTrace();
            response = new Response(Result.UNKNOWN_HOST.getCode(), Result.UNKNOWN_HOST, null);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response = new Response(Result.NET_TIMEOUT.getCode(), Result.NET_TIMEOUT, null);
        } catch (IOException e) {
            e.printStackTrace();
            response = new Response(Result.NET_IO_ERR.getCode(), Result.NET_IO_ERR, null);
        } catch (Exception e) {
            e.printStackTrace();
            response = new Response(Result.NET_COMMON_ERR.getCode(), Result.NET_COMMON_ERR, null);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return response;
    }


    public Response get(String url, Map<String, List<String>> headers, Bundle params) {
        GET request = new GET(url, headers, params);
        return getOrPost(request);
    }

    public Response get(String url, Bundle params) {
        return get(url, null, params);
    }

    public void getAsync(final String url, final Bundle params, final HttpCallback callback) {
        getAsync(url, null, params, callback);
    }

    /**
     * Each call starts a new thread, and the callback runs on that thread rather than the
     * caller's; with a null callback the request still runs and its Response is discarded.
     */
    public void getAsync(final String url, final Map<String, List<String>> headers,
                         final Bundle params, final HttpCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Response resp = get(url, headers, params);
                if (callback != null) {
                    callback.onResponse(resp);
                }
            }
        }.start();
    }


    public Response post(String url, Map<String, List<String>> headers, byte[] body) {
        POST request = new POST(url, headers, body);
        return getOrPost(request);
    }

    /**
     * With a null Bundle the body is empty and is sent with a fixed length of 0.
     */
    public Response post(String url, Bundle params) {
        String body = encodePostBody(params, strBoundary, "");
        POST request = new POST(url, null, body.getBytes());
        return getOrPost(request);
    }

    public void postAsync(final String url, final Bundle params,
                          final HttpCallback callback) {
        postAsync(url, null, params, callback);
    }

    public void postAsync(final String url,
                          final Map<String, List<String>> headers, final Bundle params,
                          final HttpCallback callback) {
        // The body is encoded on the calling thread before the worker thread starts.
        String body = encodePostBody(params, strBoundary, "");
        postAsync(url, headers, body.getBytes(), callback);
        Log.d(TAG, "post-body:" + body);
    }

    public void postAsync(final String url,
                          final Map<String, List<String>> headers, final byte[] body,
                          final HttpCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Response resp = post(url, headers, body);
                if (callback != null) {
                    callback.onResponse(resp);
                }
            }
        }.start();
    }


    /**
     * Reads 1 KB at a time until read returns -1 at the end of the stream, so the whole body is
     * held in memory.
     */
    private static byte[] readStream(BufferedInputStream in) throws IOException {
        byte[] buf = new byte[1024];// 1K buffer
        ByteArrayOutputStream content = new ByteArrayOutputStream(1024);

        while (true) {
            int count = in.read(buf);
            if (count == -1)
                break;
            content.write(buf, 0, count);
        }
        return content.toByteArray();
    }

    /**
     * Returns "" for null. Only String values are kept, and other types are skipped without a
     * separator: a="1", b=2, c="x y" gives "a=1&c=x+y", in the order of the Bundle's keySet.
     */
    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            Object parameter = parameters.get(key);
            if (!(parameter instanceof String)) {
                continue;
            }

            if (first)
                first = false;
            else
                sb.append("&");
            sb.append(URLEncoder.encode(key) + "="
                    + URLEncoder.encode(parameters.getString(key)));
        }
        return sb.toString();
    }

    /**
     * Writes one part per key: a Content-Disposition header, a blank line, the value, then a
     * boundary line. A nested Bundle's entries are written by a recursive call under names such as
     * key[child]. Non-String values become text through toString, and null becomes an empty
     * string.
     */
    @SuppressLint("NewApi")
    public static String encodePostBody(Bundle parameters, String boundary, String dictName) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("--" + boundary + "\r\n");
        for (String key : parameters.keySet()) {
            Object parameter = parameters.get(key);
            String value = "";
            String name = Utils.isNullOrEmpty(dictName) ? key : dictName + "[" + key + "]";
            if (parameter instanceof Bundle) {
                sb.append(encodePostBody((Bundle) parameter, boundary, key));
            } else if (parameter instanceof String) {
                value = (String) parameter;
            } else if (parameter instanceof Integer || parameter instanceof Float
                    || parameter instanceof Double || parameter instanceof Boolean) {
                value = parameter + "";
            } else if (parameter != null) {
                value = parameter.toString();
            }
            sb.append("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value);
            sb.append("\r\n--" + boundary + "\r\n");
        }
        // The outermost body turns the last part's delimiter into the closing one.
        if (Utils.isNullOrEmpty(dictName)) sb.replace(sb.length() - 2, sb.length(), "--\r\n");

        // For a Bundle holding only a="1" with boundary B, the result is --B, CRLF,
        // Content-Disposition: form-data; name="a", CRLF, CRLF, 1, CRLF, --B--, CRLF.
        return sb.toString();
    }

    private class Request {
        public String url;
        public Map<String, List<String>> headers;

        public Request(String url, Map<String, List<String>> headers) {
            this.url = url;
            this.headers = headers;
        }
    }

    private class GET extends Request {
        public GET(String url, Map<String, List<String>> headers, Bundle params) {
            super(url, headers);
            // Replaces the URL set by super with the query string appended after "?" whenever
            // params is non-null, even when the query encodes to an empty string.
            this.url = params != null ? url + "?" + encodeUrl(params) : url;
        }
    }

    private class POST extends Request {
        public byte[] body;

        public POST(String url, Map<String, List<String>> headers, byte[] body) {
            super(url, headers);
            this.body = body;
        }
    }
}

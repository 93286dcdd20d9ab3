/*
 * Runs HTTP requests on a background task and reports their outcome to an
 * IAsyncHttpResponseHandler. Every public method fixes the HTTP method, copies and extends the
 * caller's headers, encodes the body to a string and picks a read timeout, then falls through the
 * execute overloads to the eight-argument one. That one queues a Runnable with
 * AsyncManager.runInBackground. The Runnable connects and sends method, headers and body in that
 * order, then lets the handler consume the response stream and closes it. It logs the exchange and
 * hands code, headers, processed body and any exception to handleResponse, which posts the
 * callback with AsyncManager.runOnUI.
 */
package tv.belsario.utils.Async;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * A built-in implementation for {@link IHttpClient}.
 * Requests run in the background and callbacks are posted
 * to the UI thread.
 */
public class HttpUrlConnectionHttpClient implements IHttpClient {

    //<editor-fold desc="Private">

    /** It's used as log tag. */
    private static final String LOG_TAG = "HttpUrlConnectionHttpClient";

    //</editor-fold>


    //<editor-fold desc="Static">

    @VisibleForTesting
    static final String GET = "GET";

    /**
     * POST and PUT are the only methods for which setRequestMethod enables output, so only they
     * can carry a body.
     */
    @VisibleForTesting
    static final String POST = "POST";

    @VisibleForTesting
    static final String PUT = "PUT";

    /**
     * DELETE gets no output enabled; the delete methods always pass a null body, so nothing is
     * written.
     */
    @VisibleForTesting
    static final String DELETE = "DELETE";

    @VisibleForTesting
    static final String HEAD = "HEAD";

    @VisibleForTesting
    static final String OPTIONS = "OPTIONS";

    @VisibleForTesting
    static final String TRACE = "TRACE";

    /** Default connection timeout */
    @VisibleForTesting
    static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

    /**
     * Long read timeout.
     * Used by non-fast requests.
     */
    @VisibleForTesting
    static final int LONG_READ_TIMEOUT = 40000;

    /**
     * Short read timeout.
     * Used by fast requests.
     */
    @VisibleForTesting
    static final int SHORT_READ_TIMEOUT = 5000;

    //</editor-fold>


    //<editor-fold desc="IHttpClient - Get">

    @Override
    public Future<?> get(@NonNull String requestUrl,
                         @Nullable IAsyncHttpResponseHandler asyncHandler) {

        // Passes null headers, so no custom request properties are set on the connection.
        return get(requestUrl, null, asyncHandler);
    }

    @Override
    public Future<?> get(@NonNull String requestUrl,
                         @Nullable Map<String, String> requestHeaders,
                         @Nullable IAsyncHttpResponseHandler asyncHandler) {

        // Reads may wait up to 40000 ms; the connect timeout falls back to
        // DEFAULT_CONNECTION_TIMEOUT, 5000 ms, in the six-argument execute.
        return execute(requestUrl, GET, requestHeaders, null, asyncHandler, LONG_READ_TIMEOUT);
    }

    @Override
    public Future<?> get(@NonNull String requestUrl,
                         @Nullable Map<String, String> requestHeaders,
                         @Nullable IAsyncHttpResponseHandler asyncHandler,
                         boolean ignoreSSLCertificate) {

        // Only this GET overload forwards the certificate flag; execute applies it just for https
        // URLs, so on an http URL it has no effect.
        return execute(requestUrl, GET, requestHeaders, null, asyncHandler, LONG_READ_TIMEOUT,
                DEFAULT_CONNECTION_TIMEOUT, ignoreSSLCertificate);
    }

    @Override
    public Future<?> getFast(@NonNull String requestUrl,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {

        return getFast(requestUrl, null, asyncHandler);
    }

    @Override
    public Future<?> getFast(@NonNull String requestUrl,
                             @Nullable Map<String, String> requestHeaders,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {

        // Differs from get only in the read timeout, 5000 ms instead of 40000; the connect timeout
        // stays 5000 ms.
        return execute(requestUrl, GET, requestHeaders, null, asyncHandler, SHORT_READ_TIMEOUT);
    }

    //</editor-fold>


    //<editor-fold desc="IHttpClient - Put">

    @Override
    public Future<?> put(@NonNull String requestUrl,
                         @Nullable IAsyncHttpResponseHandler asyncHandler) {

        return put(requestUrl, null, asyncHandler);
    }

    @Override
    public Future<?> put(@NonNull String requestUrl,
                         @Nullable Map<String, String> requestHeaders,
                         @Nullable IAsyncHttpResponseHandler asyncHandler) {

        // No body is passed, so although setRequestMethod enables output for PUT, setRequestBody
        // writes nothing.
        return execute(requestUrl, PUT, requestHeaders, null, asyncHandler);
    }

    @Override
    public Future<?> putJSON(@NonNull String requestUrl,
                             @Nullable JSONObject requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {

        return putJSON(requestUrl, null, requestBody, asyncHandler);
    }

    @Override
    public Future<?> putJSON(@NonNull String requestUrl,
                             @Nullable JSONObject requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler,
                             boolean ignoreSSLCertificate) {

        return putJSON(requestUrl, null, requestBody, asyncHandler, ignoreSSLCertificate);
    }

    @Override
    public Future<?> putJSON(@NonNull String requestUrl,
                             @Nullable Map<String, String> requestHeaders,
                             @Nullable JSONObject requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {

        // Copies into a fresh HashMap so adding Content-Type never alters the caller's map; a null
        // map yields an empty one.
        Map<String, String> headers = null != requestHeaders ? new HashMap<>(requestHeaders) : new HashMap<String, String>();
        // Replaces a caller value under the exact key Content-Type; HashMap keys are
        // case-sensitive, so a key like content-type stays a separate entry and both are set on
        // the connection.
        headers.put("Content-Type", "application/json");

        // The JSON overload of encodeRequestBody turns the object into its compact string, or
        // null, in which case no body is written.
        return execute(requestUrl, PUT, headers, encodeRequestBody(requestBody), asyncHandler);
    }

    @Override
    public Future<?> putJSON(@NonNull String requestUrl,
                             @Nullable Map<String, String> requestHeaders,
                             @Nullable JSONObject requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler,
                             boolean ignoreSSLCertificate) {

        // Same copy-and-set as the four-argument putJSON, kept separate so the certificate flag
        // reaches execute with the long read timeout.
        Map<String, String> headers = null != requestHeaders ? new HashMap<>(requestHeaders) : new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        return execute(requestUrl, PUT, headers, encodeRequestBody(requestBody), asyncHandler,
                LONG_READ_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT, ignoreSSLCertificate);
    }

    //</editor-fold>


    //<editor-fold desc="IHttpClient - Delete">

    @Override
    public Future<?> delete(@NonNull String requestUrl,
                            @Nullable IAsyncHttpResponseHandler asyncHandler) {

        return delete(requestUrl, null, asyncHandler);
    }

    @Override
    public Future<?> delete(@NonNull String requestUrl,
                            @Nullable Map<String, String> requestHeaders,
                            @Nullable IAsyncHttpResponseHandler asyncHandler) {

        // Uses the five-argument execute: 40000 ms read, 5000 ms connect, no body.
        return execute(requestUrl, DELETE, requestHeaders, null, asyncHandler);
    }

    //</editor-fold>


    //<editor-fold desc="IHttpClient - Post">

    @Override
    public Future<?> post(@NonNull String requestUrl,
                          @Nullable Map<String, String> requestBody,
                          @Nullable IAsyncHttpResponseHandler asyncHandler) {

        return post(requestUrl, null, requestBody, asyncHandler);
    }

    @Override
    public Future<?> post(@NonNull String requestUrl,
                          @Nullable Map<String, String> requestHeaders,
                          @Nullable Map<String, String> requestBody,
                          @Nullable IAsyncHttpResponseHandler asyncHandler) {

        // Copied like the other body methods so the forced Accept and Content-Type do not leak
        // into the caller's map.
        Map<String, String> headers = null != requestHeaders ? new HashMap<>(requestHeaders) : new HashMap<String, String>();
        // These override any caller-supplied values
        headers.put("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        // Matches the form encoding produced by encodeRequestBody(Map), e.g. a map with q mapped
        // to "a b" is sent as q=a%20b.
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        return execute(requestUrl, POST, headers, encodeRequestBody(requestBody), asyncHandler);
    }

    @Override
    public Future<?> postText(@NonNull String requestUrl,
                              @Nullable Map<String, String> requestBody,
                              @Nullable IAsyncHttpResponseHandler asyncHandler) {

        return postText(requestUrl, null, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postText(@NonNull String requestUrl,
                              @Nullable Map<String, String> requestHeaders,
                              @Nullable Map<String, String> requestBody,
                              @Nullable IAsyncHttpResponseHandler asyncHandler) {

        Map<String, String> headers = null != requestHeaders ? new HashMap<>(requestHeaders) : new HashMap<String, String>();
        headers.put("Content-Type", "text/plain");

        // The map body goes through the same form encoder as post, so a map with a mapped to 1 is
        // sent as a=1 under a text/plain Content-Type.
        return execute(requestUrl, POST, headers, encodeRequestBody(requestBody), asyncHandler);
    }

    @Override
    public Future<?> postJSON(@NonNull String requestUrl,
                              @Nullable JSONObject requestBody,
                              @Nullable IAsyncHttpResponseHandler asyncHandler) {

        return postJSON(requestUrl, null, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postJSON(@NonNull String requestUrl,
                              @Nullable Map<String, String> requestHeaders,
                              @Nullable JSONObject requestBody,
                              @Nullable IAsyncHttpResponseHandler asyncHandler) {

        Map<String, String> headers = null != requestHeaders ? new HashMap<>(requestHeaders) : new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        // Sends the compact JSONObject.toString text; a null object sends no body.
        return execute(requestUrl, POST, headers, encodeRequestBody(requestBody), asyncHandler);
    }

    @Override
    public Future<?> postXML(@NonNull String requestUrl,
                             @Nullable String requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {

        return postXML(requestUrl, null, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postXML(@NonNull String requestUrl,
                             @Nullable Map<String, String> requestHeaders,
                             @Nullable String requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {

        Map<String, String> headers = null != requestHeaders ? new HashMap<>(requestHeaders) : new HashMap<String, String>();
        // Unlike the other POST variants, the XML string needs no encoding step and is written as
        // given, converted to UTF-8 bytes in setRequestBody.
        headers.put("Content-Type", "text/xml");

        return execute(requestUrl, POST, headers, requestBody, asyncHandler);
    }

    //</editor-fold>


    //<editor-fold desc="HTTP Execution">

    @NonNull
    private Future<?> execute(@NonNull String requestUrl,
                              @NonNull String requestHttpMethod,
                              @Nullable Map<String, String> requestHeaders,
                              @Nullable String requestBody,
                              @Nullable IAsyncHttpResponseHandler asyncHttpResponseHandler) {

        // Defaults to the 40000 ms read timeout and 5000 ms connect timeout; used by put, the
        // four-argument putJSON, delete and every POST variant.
        return execute(requestUrl, requestHttpMethod, requestHeaders, requestBody, asyncHttpResponseHandler, LONG_READ_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
    }

    @NonNull
    private Future<?> execute(@NonNull String requestUrl,
                              @NonNull String requestHttpMethod,
                              @Nullable Map<String, String> requestHeaders,
                              @Nullable String requestBody,
                              @Nullable IAsyncHttpResponseHandler asyncHttpResponseHandler,
                              int readTimeout) {

        // Keeps the caller's read timeout and adds the 5000 ms connect timeout; get and getFast
        // choose 40000 or 5000 ms here.
        return execute(requestUrl, requestHttpMethod, requestHeaders, requestBody, asyncHttpResponseHandler, readTimeout, DEFAULT_CONNECTION_TIMEOUT);
    }

    @VisibleForTesting
    @NonNull
    Future<?> execute(@NonNull String requestUrl,
                      @NonNull String requestHttpMethod,
                      @Nullable Map<String, String> requestHeaders,
                      @Nullable String requestBody,
                      @Nullable IAsyncHttpResponseHandler asyncHttpResponseHandler,
                      int readTimeout,
                      int connectionTimeout) {

        // Passes false, so AsyncSSLManager is never invoked from this path.
        return execute(requestUrl, requestHttpMethod, requestHeaders, requestBody, asyncHttpResponseHandler, readTimeout, connectionTimeout, false);
    }

    @VisibleForTesting
    @NonNull
    Future<?> execute(@NonNull final String requestUrl,
                      @NonNull final String requestHttpMethod,
                      @Nullable final Map<String, String> requestHeaders,
                      @Nullable final String requestBody,
                      @Nullable final IAsyncHttpResponseHandler asyncHttpResponseHandler,
                      final int readTimeout,
                      final int connectionTimeout,
                      final boolean ignoreSSLCertificate) {

        // The Future comes straight from AsyncManager.runInBackground; everything in run executes
        // on that task, and the arguments are final so the anonymous Runnable can capture them.
        return AsyncManager.runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection httpUrlConnection = null;
                        // These start values survive any early failure and reach the log and
                        // callback: a malformed URL, for example, reports code -1, null headers
                        // and null body alongside the exception.
                        int responseCode = -1;
                        Header[] responseHeaders = null;
                        int contentLength = -1;
                        byte[] responseBody = null;
                        Throwable exception = null;
                        try {

                            // Setup connection request parameters
                            URL url = new URL(requestUrl);
                            // A URL whose scheme does not give an HttpURLConnection fails this
                            // cast; the ClassCastException is caught below and reported as a
                            // failure.
                            httpUrlConnection = (HttpURLConnection) url.openConnection();

                            // See if this is https, if so, setup https connection
                            boolean isHTTPS = false;
                            String protocol = url.getProtocol();
                            // The scheme check ignores case, so HTTPS and https both count.
                            if (null != protocol && protocol.equalsIgnoreCase("https")) {
                                isHTTPS = true;
                            }
                            // The flag takes effect only when it is true and the URL is https; it
                            // is applied before timeouts, method, headers and body.
                            if (isHTTPS && ignoreSSLCertificate) {
                                // The caller opted out of certificate validation for this request
                                AsyncSSLManager.ignoreSSLCertificate(httpUrlConnection);
                            }
                            // Both timeouts are in milliseconds, as HttpURLConnection expects.
                            httpUrlConnection.setConnectTimeout(connectionTimeout);
                            httpUrlConnection.setReadTimeout(readTimeout);

                            // Setup connection
                            setRequestMethod(httpUrlConnection, requestHttpMethod);
                            // Headers must be set before setRequestBody, because opening the
                            // output stream connects and HttpURLConnection rejects request
                            // properties once connected.
                            setRequestHeaders(httpUrlConnection, requestHeaders);
                            // Writing the body sends the request, so it must follow method and
                            // headers and precede getResponseCode.
                            setRequestBody(httpUrlConnection, requestBody);

                            // Collect response headers
                            responseCode = httpUrlConnection.getResponseCode();
                            responseHeaders = getResponseHeaders(httpUrlConnection);
                            // getContentLength is -1 when the server gives no length, and that -1
                            // is passed on to the handler and the log.
                            contentLength = httpUrlConnection.getContentLength();

                            // Read response
                            InputStream responseBodyStream = getResponseBodyStream(httpUrlConnection);
                            // Without a handler the body stream is never read, responseBody stays
                            // null, and the stream is still closed in finally.
                            if( null != asyncHttpResponseHandler ) {
                                // Whatever the handler returns becomes the body for both the log
                                // and the callback; it may be null, as the XML handler's is.
                                responseBody = asyncHttpResponseHandler.processResponseBody(responseBodyStream, contentLength);
                            }

                        } catch (Exception ex) {
                            // Any exception, including an IOException thrown by the handler, is
                            // held rather than rethrown so logging and the callback still happen.
                            exception = ex;

                        } finally {
                            // Runs on success and failure alike; with a null connection, as after
                            // a bad URL, it does nothing.
                            closeResponseBodyStream(httpUrlConnection);
                        }

                        // Emit what was observed
                        logRequest(requestUrl, requestHttpMethod, requestHeaders, requestBody, responseCode, responseHeaders, contentLength, responseBody, exception);

                        // Issue callback
                        handleResponse(responseCode, responseHeaders, responseBody, exception, asyncHttpResponseHandler);

                    }

                    // Asks getResponseBodyStream again for the same stream choice by status code
                    // and closes it; errors are only logged as warnings, so they never replace the
                    // held exception or stop the callback.
                    private void closeResponseBodyStream(HttpURLConnection httpUrlConnection) {
                        if( null != httpUrlConnection ) {
                            InputStream inputStream = null;
                            try {
                                inputStream = getResponseBodyStream(httpUrlConnection);
                            } catch(IOException ex) {
                                Logger.w(LOG_TAG, ex.getLocalizedMessage());
                            }
                            // getErrorStream can return null, e.g. when an error response has no
                            // body, hence the check.
                            if( null != inputStream ) {
                                try {
                                    inputStream.close();
                                } catch (IOException ex) {
                                    Logger.w(LOG_TAG, ex.getLocalizedMessage());
                                }
                            }

                        }
                    }
                });
    }

    private void setRequestMethod(@NonNull HttpURLConnection httpURLConnection, @NonNull String httpMethod) throws ProtocolException {
        httpURLConnection.setRequestMethod(httpMethod);
        // getOutputStream needs doOutput set, so output is enabled for the two methods whose
        // public calls can carry a body.
        if( POST.equals(httpMethod) || PUT.equals(httpMethod) ) {
            httpURLConnection.setDoOutput(true);
        }
    }

    private void setRequestHeaders(@NonNull HttpURLConnection httpUrlConnection, @Nullable Map<String, String> headers) {

        if( null != headers ) {
            // Each entry replaces any earlier value for that key via setRequestProperty; a null
            // map adds nothing.
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                httpUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    @Nullable
    private String encodeRequestBody(@Nullable Map<String, String> body) {

        // Percent-encodes each pair into a query string, e.g. n mapped to 1 and q to "a b" give
        // n=1&q=a%20b, with pair order following the map's iteration order.
        Uri uri = null;
        if( null != body ) {
            Uri.Builder builder = new Uri.Builder();
            for (Map.Entry<String, String> entry : body.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            uri = builder.build();
        }
        // A null map returns null, so no body is written.
        return null != uri ? uri.getEncodedQuery() : null;
    }

    @Nullable
    private String encodeRequestBody(@Nullable JSONObject body) {
        return null != body ? body.toString() : null;
    }

    private void setRequestBody(@NonNull HttpURLConnection httpUrlConnection, @Nullable String body) throws IOException {
        if( null != body ) {
            // Encoded as UTF-8 regardless of any charset in the headers; try-with-resources closes
            // the stream after the write.
            byte[] output = body.getBytes("UTF-8");
            try (OutputStream outputStream = httpUrlConnection.getOutputStream()) {
                outputStream.write( output );
            }
        }
    }

    @Nullable
    private Header[] getResponseHeaders(@NonNull HttpURLConnection httpURLConnection) {
        // The standard implementation lists the status line under a null key, which the null-key
        // check below skips.
        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        // A null header map yields a null array rather than an empty one, so handlers must accept
        // null headers.
        List<Header> responseHeaders = null != headerFields ? new ArrayList<Header>() : null;
        if( null != headerFields ) {
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                if( null != header && null != header.getKey() ) {
                    // Each header keeps the connection's value list as is, e.g. Set-Cookie with
                    // two values becomes one Header holding both.
                    responseHeaders.add(new Header(header.getKey(), header.getValue()));
                }
            }
        }
        return null != responseHeaders ? responseHeaders.toArray(new Header[responseHeaders.size()]) : null;
    }

    private InputStream getResponseBodyStream(@NonNull HttpURLConnection httpUrlConnection) throws IOException {
        // Codes below 300 read the normal stream; 300 and up, including redirects that were not
        // followed, read the error stream instead.
        return httpUrlConnection.getResponseCode() < 300 ? httpUrlConnection.getInputStream() : httpUrlConnection.getErrorStream();
    }

    private void handleResponse(
            final int responseCode,
            @Nullable final Header[] responseHeaders,
            @Nullable final byte[] responseBody,
            @Nullable final Throwable exception,
            @Nullable final IAsyncHttpResponseHandler asyncHttpResponseHandler) {

        // Only the decision and the handler call move to the UI side; all arguments are final so
        // the Runnable can capture them.
        AsyncManager.runOnUI(
                new Runnable() {
                    @Override
                    public void run() {
                        if( null != asyncHttpResponseHandler ) {
                            // Success needs no exception and a code below 300: 200 succeeds, 404
                            // fails with a null exception, and a failed connection fails with code
                            // -1 and its exception.
                            if (null == exception && responseCode < 300) {
                                asyncHttpResponseHandler.sendSuccessMessage(responseCode, responseHeaders, responseBody);
                            } else {
                                // A failing status still carries whatever the handler produced
                                // from the error stream.
                                asyncHttpResponseHandler.sendFailureMessage(responseCode, responseHeaders, responseBody, exception);
                            }
                        }
                    }
                });
    }

    private void logRequest(@NonNull String requestUrl,
                            @NonNull String requestHttpMethod,
                            @Nullable Map<String,String> requestHeaders,
                            @Nullable String requestBody,
                            int responseCode,
                            Header[] responseHeaders,
                            int contentLength,
                            byte[] response,
                            Throwable exception) {

        // Stays null when the handler returned no bytes: new String rejects a null array and the
        // empty catch swallows that.
        String responseString = null;
        try {
            responseString = new String(response, "UTF-8");
        }catch(Exception ex) {

        }
        String exceptionString = null != exception ? exception.getMessage() : null;
        // Copied into a list so the log shows each Header through its toString, as name: [values],
        // not an array identity.
        List<Header> responseHeadersList = null != responseHeaders ? new ArrayList<>(Arrays.asList(responseHeaders)) : null;

        StringBuilder builder = new StringBuilder().append("-----------------------------------------").append("\n")
                .append("Request URL:      ").append(requestUrl).append("\n")
                .append("Request Method:   ").append(requestHttpMethod).append("\n")
                .append("Request Headers:  ").append(requestHeaders).append("\n")
                .append("Request Body:     ").append(requestBody).append("\n")
                .append("Response Code:    ").append(responseCode).append("\n")
                .append("Response Headers: ").append(responseHeadersList).append("\n")
                .append("Response Length:  ").append(contentLength).append("\n")
                .append("Response:         ").append(responseString).append("\n")
                .append("Exception:        ").append(exceptionString).append("\n");

        // Logs the whole exchange, request body and headers included, at verbose level as one
        // block.
        Logger.v(LOG_TAG, builder.toString());

    }

    //</editor-fold>

}

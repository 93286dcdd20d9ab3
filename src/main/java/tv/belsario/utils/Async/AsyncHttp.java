/*
 * Forwards every request method of IHttpClient, unchanged, to one wrapped client and returns that
 * client's Future. Production code reaches it through getInstance, which builds an
 * HttpUrlConnectionHttpClient as the wrapped client on first use and returns the same object
 * afterwards. Tests can wrap any other IHttpClient through the package-private constructor. No
 * argument is checked, copied or defaulted here, so null headers, bodies or handlers, and the
 * ignoreSSLCertificate flag, reach the wrapped client exactly as given. All request behaviour and
 * threading come from that client.
 */
package tv.belsario.utils.Async;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class AsyncHttp implements IHttpClient {

    /**
     * Null until the first getInstance call. After that it holds the one shared instance for the
     * rest of the process, since nothing here resets it.
     */
    @Nullable
    private static AsyncHttp sInstance;

    /**
     * The client that makes the actual requests.
     */
    @NonNull
    private final IHttpClient mHttpClient;

    /**
     * Takes the client to delegate to. getInstance passes an HttpUrlConnectionHttpClient, while
     * tests in the same package can pass a fake and check which overload receives each call.
     */
    @VisibleForTesting
    AsyncHttp(@NonNull IHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    /**
     * Returns the singleton instance of a AsyncHttp.
     * <p>
     *     In this case, the singleton instance will be:
     *     <ul>
     *         <li>
     *             created if it doesn't yet exist.
     *         </li>
     *     </ul>
     * </p>
     *
     * @return AsyncHttp instance
     */
    public static AsyncHttp getInstance() {
        // Created lazily: the first call builds the instance, and every later call returns that
        // same object.
        if (null == sInstance) {
            sInstance = new AsyncHttp(
                    new HttpUrlConnectionHttpClient()
            );
        }
        return sInstance;
    }

    @Override
    public Future<?> get(@NonNull String requestUrl, @Nullable IAsyncHttpResponseHandler asyncHandler) {
        // Calls the wrapped overload with the same short parameter list rather than the fuller one
        // with null headers. A delegate that treats the short and long forms differently keeps
        // that difference, and the same holds for every short overload below.
        return mHttpClient.get(requestUrl, asyncHandler);
    }

    @Override
    public Future<?> get(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                         @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.get(requestUrl, requestHeaders, asyncHandler);
    }

    @Override
    public Future<?> get(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                         @Nullable IAsyncHttpResponseHandler asyncHandler, boolean ignoreSSLCertificate) {
        // The ignoreSSLCertificate flag is passed on untouched, so what it changes depends only on
        // the wrapped client.
        return mHttpClient.get(requestUrl, requestHeaders, asyncHandler, ignoreSSLCertificate);
    }

    @Override
    public Future<?> getFast(@NonNull String requestUrl, @Nullable IAsyncHttpResponseHandler asyncHandler)  {
        // getFast keeps its own entry point on the wrapped client rather than being mapped to get,
        // so any difference between the two lies in that client.
        return mHttpClient.getFast(requestUrl, asyncHandler);
    }

    @Override
    public Future<?> getFast(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.getFast(requestUrl, requestHeaders, asyncHandler);
    }

    @Override
    public Future<?> put(@NonNull String requestUrl, @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.put(requestUrl, asyncHandler);
    }

    @Override
    public Future<?> put(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                         @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.put(requestUrl, requestHeaders, asyncHandler);
    }

    @Override
    public Future<?> putJSON(@NonNull String requestUrl, @Nullable JSONObject requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {
        // putJSON has four overloads, with or without headers and with or without the flag. Each
        // one calls the wrapped overload that has the same parameter list.
        return mHttpClient.putJSON(requestUrl, requestBody, asyncHandler);
    }

    @Override
    public Future<?> putJSON(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                             @Nullable JSONObject requestBody, @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.putJSON(requestUrl, requestHeaders, requestBody, asyncHandler);
    }

    @Override
    public Future<?> putJSON(@NonNull String requestUrl, @Nullable JSONObject requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler, boolean ignoreSSLCertificate) {
        return mHttpClient.putJSON(requestUrl, requestBody, asyncHandler, ignoreSSLCertificate);
    }

    @Override
    public Future<?> putJSON(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                             @Nullable JSONObject requestBody, @Nullable IAsyncHttpResponseHandler asyncHandler,
                             boolean ignoreSSLCertificate) {
        return mHttpClient.putJSON(requestUrl, requestHeaders, requestBody, asyncHandler,
                ignoreSSLCertificate);
    }

    @Override
    public Future<?> delete(@NonNull String requestUrl, @Nullable IAsyncHttpResponseHandler asyncHandler) {
        // Forwarded like the others. The returned Future comes from the wrapped client and is what
        // a caller would cancel or wait on.
        return mHttpClient.delete(requestUrl, asyncHandler);
    }

    @Override
    public Future<?> delete(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                            @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.delete(requestUrl, requestHeaders, asyncHandler);
    }

    @Override
    public Future<?> post(@NonNull String requestUrl, @Nullable Map<String, String> requestBody,
                          @Nullable IAsyncHttpResponseHandler asyncHandler) {
        // post and postText both take the body as a string map and stay separate calls on the
        // wrapped client, which decides how each one encodes the map.
        return mHttpClient.post(requestUrl, requestBody, asyncHandler);
    }

    @Override
    public Future<?> post(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                          @Nullable Map<String, String> requestBody, @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.post(requestUrl, requestHeaders, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postText(@NonNull String requestUrl, @Nullable Map<String, String> requestBody,
                              @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.postText(requestUrl, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postText(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                              @Nullable Map<String, String> requestBody, @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.postText(requestUrl, requestHeaders, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postJSON(@NonNull String requestUrl, @Nullable JSONObject requestBody,
                              @Nullable IAsyncHttpResponseHandler asyncHandler) {
        // The JSONObject body is forwarded as is, and a null body is passed on too.
        return mHttpClient.postJSON(requestUrl, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postJSON(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                              @Nullable JSONObject requestBody, @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.postJSON(requestUrl, requestHeaders, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postXML(@NonNull String requestUrl, @Nullable String requestBody,
                             @Nullable IAsyncHttpResponseHandler asyncHandler) {
        // The XML body is a ready-made string and is forwarded with no parsing or checks here.
        return mHttpClient.postXML(requestUrl, requestBody, asyncHandler);
    }

    @Override
    public Future<?> postXML(@NonNull String requestUrl, @Nullable Map<String, String> requestHeaders,
                             @Nullable String requestBody, @Nullable IAsyncHttpResponseHandler asyncHandler) {
        return mHttpClient.postXML(requestUrl, requestHeaders, requestBody, asyncHandler);
    }
}

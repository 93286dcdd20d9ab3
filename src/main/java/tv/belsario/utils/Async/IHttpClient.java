package tv.belsario.utils.Async;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Declaration for general HTTP connection.
 */
public interface IHttpClient {

    //<editor-fold desc="Get">

    /**
     * Performs an HTTP GET command.
     *
     * @param requestUrl url of the request command
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> get(@NonNull String requestUrl,
                  @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP GET command.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> get(@NonNull String requestUrl,
                  @Nullable Map<String, String> requestHeaders,
                  @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP GET command.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param asyncHandler handler contains callbacks for each step of the operation
     * @param ignoreSSLCertificate if 'true', the SSL certificate is not validated
     */
    Future<?> get(@NonNull String requestUrl,
                  @Nullable Map<String, String> requestHeaders,
                  @Nullable IAsyncHttpResponseHandler asyncHandler,
                  boolean ignoreSSLCertificate);

    /**
     * Performs an HTTP GET command.
     * This request uses a fast timeout.
     *
     * @param requestUrl url of the request command
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> getFast(@NonNull String requestUrl,
                      @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP GET command.
     * This request uses a fast timeout.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> getFast(@NonNull String requestUrl,
                      @Nullable Map<String, String> requestHeaders,
                      @Nullable IAsyncHttpResponseHandler asyncHandler);

    //</editor-fold>


    //<editor-fold desc="Put">

    /**
     * Performs an HTTP PUT command.
     *
     * @param requestUrl url of the request command
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> put(@NonNull String requestUrl,
                  @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP PUT command.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> put(@NonNull String requestUrl,
                  @Nullable Map<String, String> requestHeaders,
                  @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP PUT command using JSON data.
     *
     * @param requestUrl url of the request command
     * @param requestBody JSON body of the request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> putJSON(@NonNull String requestUrl,
                      @Nullable JSONObject requestBody,
                      @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP PUT command using JSON data.
     *
     * @param requestUrl url of the request command
     * @param requestBody JSON body of the request
     * @param asyncHandler handler contains callbacks for each step of the operation
     * @param ignoreSSLCertificate if 'true', the SSL certificate is not validated
     */
    Future<?> putJSON(@NonNull String requestUrl,
                      @Nullable JSONObject requestBody,
                      @Nullable IAsyncHttpResponseHandler asyncHandler,
                      boolean ignoreSSLCertificate);


    /**
     * Performs an HTTP PUT command using JSON data.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param requestBody JSON body of the request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> putJSON(@NonNull String requestUrl,
                      @Nullable Map<String, String> requestHeaders,
                      @Nullable JSONObject requestBody,
                      @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP PUT command using JSON data.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param requestBody JSON body of the request
     * @param asyncHandler handler contains callbacks for each step of the operation
     * @param ignoreSSLCertificate if 'true', the SSL certificate is not validated
     */
    Future<?> putJSON(@NonNull String requestUrl,
                      @Nullable Map<String, String> requestHeaders,
                      @Nullable JSONObject requestBody,
                      @Nullable IAsyncHttpResponseHandler asyncHandler,
                      boolean ignoreSSLCertificate);

    //</editor-fold>


    //<editor-fold desc="Delete">

    /**
     * Performs an HTTP DELETE command.
     *
     * @param requestUrl url of the request command
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> delete(@NonNull String requestUrl,
                     @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP DELETE command.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> delete(@NonNull String requestUrl,
                     @Nullable Map<String, String> requestHeaders,
                     @Nullable IAsyncHttpResponseHandler asyncHandler);

    //</editor-fold>


    //<editor-fold desc="Post">

    /**
     * Performs an HTTP POST command.
     *
     * @param requestUrl url of the request command
     * @param requestBody post body
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> post(@NonNull String requestUrl,
                   @Nullable Map<String, String> requestBody,
                   @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP POST command.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param requestBody post body
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> post(@NonNull String requestUrl,
                   @Nullable Map<String, String> requestHeaders,
                   @Nullable Map<String, String> requestBody,
                   @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP POST command.
     *
     * @param requestUrl url of the request command
     * @param requestBody post body
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> postText(@NonNull String requestUrl,
                       @Nullable Map<String, String> requestBody,
                       @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP POST command.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param requestBody post body
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> postText(@NonNull String requestUrl,
                       @Nullable Map<String, String> requestHeaders,
                       @Nullable Map<String, String> requestBody,
                       @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP POST command using JSON data.
     *
     * @param requestUrl url of the request command
     * @param requestBody JSON body of the request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> postJSON(@NonNull String requestUrl,
                       @Nullable JSONObject requestBody,
                       @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP POST command using JSON data.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param requestBody JSON body of the request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> postJSON(@NonNull String requestUrl,
                       @Nullable Map<String, String> requestHeaders,
                       @Nullable JSONObject requestBody,
                       @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP POST command using XML data.
     *
     * @param requestUrl url of the request command
     * @param requestBody XML body of the request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> postXML(@NonNull String requestUrl,
                      @Nullable String requestBody,
                      @Nullable IAsyncHttpResponseHandler asyncHandler);

    /**
     * Performs an HTTP POST command using XML data.
     *
     * @param requestUrl url of the request command
     * @param requestHeaders custom headers for the HTTP request
     * @param requestBody XML body of the request
     * @param asyncHandler handler contains callbacks for each step of the operation
     */
    Future<?> postXML(@NonNull String requestUrl,
                      @Nullable Map<String, String> requestHeaders,
                      @Nullable String requestBody,
                      @Nullable IAsyncHttpResponseHandler asyncHandler);

    //</editor-fold>

}

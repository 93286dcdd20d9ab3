package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.InputStream;

/**
 * Callbacks for an HTTP request. processResponseBody turns the body stream into bytes, and those
 * bytes are then passed to sendSuccessMessage or sendFailureMessage. The length argument is only a
 * hint and may differ from the actual body size.
 */
public interface IAsyncHttpResponseHandler  {

    /**
     * Processes the response stream.
     *
     * @param responseBody the input stream containing the entity response body
     * @param length potential length of responseBody
     *
     * @return The processed response in the form of a byte array and will be sent to success and/or failure callbacks
     *
     * @throws java.io.IOException thrown when there are problems reading entity data
     */
    byte[] processResponseBody(InputStream responseBody, int length) throws IOException;

    /**
     * Fired when a request returns successfully
     *
     * @param statusCode the status code of the response
     * @param headers    return headers, if any
     * @param responseBody    the body of the HTTP response from the server
     */
    void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody);

    /**
     * Fired when a request fails
     *
     * @param statusCode the status code of the response
     * @param headers    return headers, if any
     * @param responseBody    the body of the HTTP response from the server
     * @param throwable  the cause of the request failure
     */
    void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable);

}

package tv.belsario.utils;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines the various error cases
 */
public class BelsarioError extends java.lang.Error {

    /**
     * Defines the various error codes
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            UNKNOWN,
            GENERIC_ERROR,
            COMMAND_FAILED,
            COMMAND_FAILED_PAIRING_IN_PROGRESS,
            COMMAND_CANCELLED,
            BAD_ARGS,
            APP_NOT_RUNNING,
            EXCEEDED_TIMEOUT,
            SCREEN_EXIT_WITH_OLLEH,
            JSON_ERROR,
            WEB_SOCKET_ERROR,
            HTTP_4XX_ERROR,
            ABSTRACT_METHOD_NOT_IMPLEMENTED
    })
    public @interface Error {}

    /**
     * Unknown or unspecified error
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * Represents a general error in the SDK. Please refer to the description for more information.
     */
    public static final String GENERIC_ERROR = "GENERIC_ERROR";

    /**
     * Command failed to be processed successfully. Please refer to the description for more information.
     */
    public static final String COMMAND_FAILED = "COMMAND_FAILED";

    /**
     * Command failed to be processed due to pairing in progress.
     */
    public static final String COMMAND_FAILED_PAIRING_IN_PROGRESS = "COMMAND_FAILED_PAIRING_IN_PROGRESS";

    /**
     * Command cancelled due to another request received
     */
    public static final String COMMAND_CANCELLED = "COMMAND_CANCELLED";

    /**
     * Invalid argument was passed into the SDK API.
     */
    public static final String BAD_ARGS = "BAD_ARGS";

    /**
     * Requested belsario-enabled app is not running.
     */
    public static final String APP_NOT_RUNNING = "APP_NOT_RUNNING";

    /**
     * Request timed out and unable to fulfill request.
     */
    public static final String EXCEEDED_TIMEOUT = "EXCEEDED_TIMEOUT";

    /**
     * Indicates a send phone exit command to user from TV
     */
    public static final String SCREEN_EXIT_WITH_OLLEH = "SCREEN_EXIT_WITH_OLLEH";

    /**
     * JSON error
     */
    public static final String JSON_ERROR = "JSON_ERROR";

    /**
     * Web socket error
     */
    public static final String WEB_SOCKET_ERROR = "WEB_SOCKET_ERROR";

    /**
     * HTTP 4xx error
     */
    public static final String HTTP_4XX_ERROR = "HTTP_4XX_ERROR";

    public static final String ABSTRACT_METHOD_NOT_IMPLEMENTED = "ABSTRACT_METHOD_NOT_IMPLEMENTED";


    public static BelsarioError newError(@Error String error, String message) {
        return new BelsarioError(error, message);
    }

    /**
     * Uses UNKNOWN as the code.
     */
    public static BelsarioError newError(String message) {
        return new BelsarioError(UNKNOWN, message);
    }


    /**
     * Error description
     */
    private String error = UNKNOWN;

    /**
     * Extends java.lang.Error, so catch (Exception) blocks do not catch it.
     */
    public BelsarioError(@Error String error, String message) {
        super(message);
        this.error = error;
    }

    public String getError() {
        return error;
    }

}

package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the response body with SAX into mParser instead of passing the bytes to the callbacks.
 */
public abstract class AsyncXMLHttpResponseHandler<T extends DefaultHandler> implements IAsyncHttpResponseHandler {

    /**
     * Filled with SAX events during processResponseBody on the background thread, then read from
     * the callbacks.
     */
    public T mParser;

    public AsyncXMLHttpResponseHandler(T parser) {
        mParser = parser;
    }


    @Override
    public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
        // responseBody is always null here because processResponseBody returns null. Results are
        // read from mParser.
        onSuccess(statusCode, headers);
    }

    @Override
    public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, error);
    }

    /**
     * Called when the request completed without an exception and with a status code below 300.
     *
     * @param statusCode the status code of the response
     * @param headers    return headers, if any
     */
    public abstract void onSuccess(int statusCode, Header[] headers);

    /**
     * Called when the request failed with an exception or a status code of 300 or above.
     *
     * @param statusCode the status code of the response
     * @param headers    return headers, if any
     * @param throwable  the cause of the fail, as a Throwable
     */
    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable);

    @Override
    public byte[] processResponseBody(InputStream responseBody, int length) throws IOException {
        // A null stream, such as an error status with no body, skips parsing.
        if (null != responseBody) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                disableExternalEntities(sp);
                // A handler can throw SAXParserSuccessInterruptionException to stop parsing early.
                // It is swallowed, and the request still counts as a success.
                sp.parse(responseBody, mParser);
            } catch (SAXParserSuccessInterruptionException ignored) {
            } catch(Exception ex) {
                // Any other failure becomes an IOException, which turns the request into a failure
                // callback.
                throw new IOException("SAX XML parser exception", ex);
            }
        }
        return null;
    }

    // Best effort: parsers that don't support these features still parse as before
    private static void disableExternalEntities(SAXParser sp) {
        XMLReader reader;
        try {
            reader = sp.getXMLReader();
        } catch (Exception ignored) {
            return;
        }
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) {
        }
        try {
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
    }

    public static class SAXParserSuccessInterruptionException extends SAXException { }

}

/*
 * Base for response handlers. The send methods call the abstract onSuccess and onFailure directly
 * on the calling thread, and processResponseBody gathers a whole response stream into one byte
 * array.
 */
package tv.belsario.utils.Async;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AsyncHttpResponseHandler implements IAsyncHttpResponseHandler {

    public static final String DEFAULT_CHARSET = "UTF-8";

    public static final String UTF8_BOM = "\uFEFF";

    public static int BUFFER_SIZE = 4096;

    private String responseCharset = DEFAULT_CHARSET;

    public String getCharset() {
        // A null set through setCharset falls back to UTF-8 here, so callers always get a charset
        // name.
        return this.responseCharset == null ? DEFAULT_CHARSET : this.responseCharset;
    }

    public void setCharset(final String charset) {
        this.responseCharset = charset;
    }

    @Override
    public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, responseBody);
    }

    @Override
    public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, responseBody, error);
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    @Override
    public byte[] processResponseBody(InputStream inputStream, int contentLength) throws IOException {
        byte[] responseBody = null;
        // A null stream returns null, not an empty array, so callers must handle a null body.
        if (null != inputStream) {
            // contentLength only sizes each read, it is not a limit. A length of -1 or 0 gives
            // 4096-byte reads, 1000 gives 1000-byte reads, and the loop still reads until the end
            // of the stream.
            int bufferSize = (contentLength <= 0) ? BUFFER_SIZE : contentLength;
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] tmp = new byte[bufferSize];
            int size;
            try {
                // read bytes from incoming stream
                while ((size = bis.read(tmp, 0, tmp.length)) != -1) {
                    baos.write(tmp, 0, size);
                }
                responseBody = baos.toByteArray();
            } catch (OutOfMemoryError e) {
                // Running out of memory is turned into an IOException so callers handle it through
                // their usual I/O failure path. The input stream is left open here.
                System.gc();
                throw new IOException("Response to big to fit into available memory");
            }
        }
        return responseBody;
    }
}
